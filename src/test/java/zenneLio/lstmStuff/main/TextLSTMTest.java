/*
 * Runs TextLSTM in child JVMs: it trains on a one-sentence voyager.txt, then generates text from
 * the saved state, and in "convert" mode it fetches the pages listed in episodes.txt from a local
 * HTTP server and writes their text, stripped of tags, to voyager.txt.
 */
package zenneLio.lstmStuff.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

public class TextLSTMTest {
	private static final String main = "zenneLio.lstmStuff.main.TextLSTM";

	@Test
	public void trainsLogsResumesAndGenerates(@TempDir Path path) throws Exception {
		File dir = path.toFile();
		// Nineteen characters drawn from twelve distinct symbols, the set that generation may use.
		Files.write(new File(dir, "voyager.txt").toPath(), "set a course home. ".getBytes());
		ProgramRun run = ProgramRun.run(dir, main);
		assertEquals(0, run.exitCode, run.output);
		List<String> losses = Files.readAllLines(new File(dir, "train log.txt").toPath());
		// Fifteen loss lines are expected in "train log.txt", the last below the first.
		assertEquals(15, losses.size());
		assertTrue(Double.parseDouble(losses.get(14)) < Double.parseDouble(losses.get(0)), losses.toString());
		// The run must load a saved state and print no line containing "Oops".
		assertTrue(run.output.contains("initializing model from saved state...") && !run.output.contains("Oops"), run.output);
		assertTrue(new File(dir, "voyager.ser").exists());

		ProgramRun generate = ProgramRun.run(dir, main, "Generate");
		assertEquals(0, generate.exitCode, generate.output);
		// Output must be the line "voyager.txt", then exactly 1500 characters from the letters of
		// "set a course home.", then a newline.
		assertTrue(generate.output.matches("(?s)voyager.txt\n[set acourhm.]{1500}\n"), generate.output);
	}

	@Test
	public void convertFetchesTheEpisodesAndStripsTheTags(@TempDir Path path) throws Exception {
		File dir = path.toFile();
		// Port 0 lets the system pick a free port; the real one is read back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		for (String episode : new String[] {"one", "two"}) {
			// Each context captures its own episode name, so /one and /two serve different pages.
			server.createContext("/" + episode, exchange -> {
				byte[] body = ("<html><body><p>Episode " + episode + "</p><b>Janeway</b>: <i>engage</i></body></html>").getBytes();
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
		}
		server.start();
		try {
			String base = "http://localhost:" + server.getAddress().getPort() + "/";
			Files.write(new File(dir, "episodes.txt").toPath(), (base + "one\n" + base + "two\n").getBytes());
			ProgramRun run = ProgramRun.run(dir, main, "convert");
			assertEquals(0, run.exitCode, run.output);
		} finally {
			// Stopping in the finally block frees the port even when the run's assertion fails.
			server.stop(0);
		}
		String text = new String(Files.readAllBytes(new File(dir, "voyager.txt").toPath()));
		// Each run of adjacent tags becomes one space: "<html><body><p>" gives the leading space,
		// and "</b>: <i>" gives " :  " (the tag's space, the colon, the source space and the next
		// tag's space); each episode is followed by "\n@@@\n".
		assertEquals(" Episode one Janeway :  engage \n@@@\n Episode two Janeway :  engage \n@@@\n", text);
	}
}
