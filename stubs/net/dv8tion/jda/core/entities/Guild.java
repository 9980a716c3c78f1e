// Stand-in for the JDA 3 Discord client library, which no registry here serves: see README.
package net.dv8tion.jda.core.entities;

public class Guild {
	private final String name;

	public Guild(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
