/*
 * Starts the logger with the server and channel names taken from system properties. It checks that
 * exactly one matching channel is found, and that only a message logged after the output channel
 * is set reaches standard output, prefixed with server#channel.
 */
package zenneLio.botLogger.main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.dv8tion.jda.core.entities.TextChannel;

public class TheGhastBotLoggerTest {

	@Test
	public void logsToTheChannelTheSettingsName() throws Exception {
		System.setProperty("discord.server", "DemoBotServer");
		System.setProperty("discord.channel", "bot-test-channel");
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			TheGhastBotLogger logger = TheGhastBotLogger.start(true);
			List<TextChannel> channels = logger.getAvailableChannels();
			assertEquals(1, channels.size());
			assertEquals("DemoBotServer", channels.get(0).getManager().getGuild().getName());
			// Capture starts here, so nothing printed during startup is part of the expected text.
			System.setOut(new PrintStream(out, true));
			logger.log("lost before a channel is set");
			logger.setLogOutputChannel(channels.get(0));
			logger.log("Game 1 of 32");
			logger.stop();
		} finally {
			// System.out and both properties are restored even when an assertion inside the try
			// fails.
			System.setOut(old);
			System.clearProperty("discord.server");
			System.clearProperty("discord.channel");
		}
		// The exact match also checks that the message logged before setLogOutputChannel never
		// reached the output.
		assertEquals("[DemoBotServer#bot-test-channel] Game 1 of 32\n", out.toString());
	}
}
