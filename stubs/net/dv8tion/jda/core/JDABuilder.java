// Stand-in for the JDA 3 Discord client library, which no registry here serves: see README.
// The token is not checked; no Discord sign-in is rebuilt.
package net.dv8tion.jda.core;

public class JDABuilder {

	public JDABuilder(AccountType accountType) {
	}

	public JDABuilder setToken(String token) {
		return this;
	}

	/**
	 * Returns the client once it has connected, which for the console is at once.
	 */
	public JDA buildBlocking() {
		return buildAsync();
	}

	public JDA buildAsync() {
		return new JDA();
	}
}
