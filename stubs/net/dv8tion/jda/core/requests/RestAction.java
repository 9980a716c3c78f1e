// Stand-in for the JDA 3 Discord client library, which no registry here serves: see README.
package net.dv8tion.jda.core.requests;

/**
 * A request to the server, carried out when queued.
 */
public class RestAction {
	private final Runnable action;

	public RestAction(Runnable action) {
		this.action = action;
	}

	public void queue() {
		// Runs on the caller's thread before returning; JDA sends the request asynchronously.
		action.run();
	}
}
