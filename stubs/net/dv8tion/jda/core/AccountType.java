// Stand-in for the JDA 3 Discord client library, which no registry here serves: see README.
package net.dv8tion.jda.core;

public enum AccountType {
	BOT
}
