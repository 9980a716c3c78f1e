package zenneLio.botLogger.main;

import java.util.List;

import net.dv8tion.jda.core.AccountType;
import net.dv8tion.jda.core.JDA;
import net.dv8tion.jda.core.JDABuilder;
import net.dv8tion.jda.core.entities.TextChannel;

/**
 * A Discord bot that posts log lines to one text channel.
 */
public class TheGhastBotLogger {
	private JDA jda;
	private TextChannel outputChannel = null;

	private TheGhastBotLogger(JDA jda) {
		this.jda = jda;
	}

	/**
	 * Starts the bot.
	 * @param doWait - return only once the bot has connected
	 */
	public static TheGhastBotLogger start(boolean doWait) throws Exception {
		// buildBlocking waits until the bot has logged in; buildAsync returns at once while the
		// bot connects.
		JDABuilder builder = new JDABuilder(AccountType.BOT).setToken("YOUR_BOT_TOKEN");
		return new TheGhastBotLogger(doWait ? builder.buildBlocking() : builder.buildAsync());
	}

	public List<TextChannel> getAvailableChannels() {
		return jda.getTextChannels();
	}

	public void setLogOutputChannel(TextChannel channel) {
		outputChannel = channel;
	}

	/**
	 * Posts the line to the output channel; without one the line goes nowhere.
	 */
	public void log(String line) {
		if (outputChannel != null) {
			// queue sends in the background and returns at once; this method never sees the
			// result.
			outputChannel.sendMessage(line).queue();
		}
	}

	public void stop() {
		jda.shutdown();
	}
}
