// Stand-in for the JDA 3 Discord client library, which no registry here serves: see README.
package net.dv8tion.jda.core.entities;

public class Message {
	private final String content;

	public Message(String content) {
		this.content = content;
	}

	public String getContentRaw() {
		return content;
	}
}
