// Stand-in for the JDA 3 Discord client library, which no registry here serves: see README.
// The console's one user is the member who sends every message; it owns the server unless the
// system property discord.owner is false.
package net.dv8tion.jda.core.entities;

public class Member {
	private final boolean owner;

	public Member(boolean owner) {
		this.owner = owner;
	}

	public boolean isOwner() {
		return owner;
	}
}
