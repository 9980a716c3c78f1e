/*
 * Builds a tiny movie-lines corpus in a temporary folder and runs ChatbotA2 in a child JVM until
 * it prints "Saved.", then checks the progress lines and the two saved model files. It then starts
 * the program twice more with the bot argument, feeding messages through the child's standard
 * input and reading the replies back from the run.log lines that start with "[Console#general] ".
 * ProgramRun sends every run's output to the same run.log and overwrites it, so the log is reread
 * after each process ends and only ever holds the latest run.
 */
package zenneLio.lstmStuff.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ChatbotA2 on a small corpus of four-character lines: it trains and saves, then answers as a bot
 * over the Discord stand-in's console.
 */
public class ChatbotA2Test {
	/**
	 * Fully qualified main class handed to the child JVM by each ProgramRun.start call.
	 */
	private static final String main = "zenneLio.lstmStuff.main.ChatbotA2";

	/**
	 * Writes both corpus files under "movie lines": 900 numbered lines spoken by BOB, and 20
	 * conversations of four lines each.
	 */
	private static void corpus(File dir) throws Exception {
		File folder = new File(dir, "movie lines");
		folder.mkdirs();
		String[] texts = {"hi ok", "ok hi", "oh ki", "ik ho"};
		List<String> lines = new ArrayList<String>();
		for (int i = 1; i <= 900; i++) {
			// The text index cycles through all four texts every four lines: i=1 gives 7%4=3 ("ik
			// ho"), i=2 gives 14%4=2, i=3 gives 21%4=1 and i=4 gives 28%4=0 ("hi ok").
			lines.add("L" + i + " +++$+++ u0 +++$+++ m0 +++$+++ BOB +++$+++ " + texts[i * 7 % 4]);
		}
		Files.write(new File(folder, "movie_lines.txt").toPath(), lines);
		lines.clear();
		for (int c = 0; c < 20; c++) {
			// Conversation c lists four consecutive ids: c=0 gives L1 to L4 and c=19 gives L77 to
			// L80, so only the first 80 lines are referenced, and the run must report "20
			// conversations mapped".
			lines.add("u0 +++$+++ u2 +++$+++ m0 +++$+++ ['L" + (4 * c + 1) + "', 'L" + (4 * c + 2) + "', 'L" + (4 * c + 3) + "', 'L" + (4 * c + 4) + "']");
		}
		Files.write(new File(folder, "movie_conversations.txt").toPath(), lines);
	}

	@Test
	public void trainsSavesAndAnswersAsABot(@TempDir Path path) throws Exception {
		File dir = path.toFile();
		corpus(dir);
		Process train = ProgramRun.start(dir, main);
		// Waits at most 10 minutes; the process is then killed whether or not it is still running,
		// so the test never waits for training to end on its own.
		String output = ProgramRun.waitForOutput(train, dir, "Saved.", 10);
		train.destroyForcibly().waitFor();
		// The regex requires, in this order, a line "5/15", any number of lines such as "[3/8]", a
		// line holding only digits and dots, and then "Saved.".
		assertTrue(output.contains("20 conversations mapped") && output.matches("(?s).*\n5/15\n(\\[\\d/8\\]\n)*[0-9.]+\nSaved\\..*"), output);
		assertTrue(new File(dir, "chatbot_encoder.dat").exists() && new File(dir, "chatbot_decoder.dat").exists());

		// The bot starts from the saved models and reads its messages from the console.
		Process bot = ProgramRun.start(dir, main, "bot");
		// 302 characters in all; the expected reply counts 301, so the "!" is not part of the
		// measured length.
		String tooLong = "!" + "h".repeat(301);
		// Closing the stream at the end of the try block ends the child's console input after the
		// five lines.
		try (OutputStream in = bot.getOutputStream()) {
			// Five lines yield four expected replies: the line without "!" gets none, and the rest
			// get an answer, the too-short error, the too-long error and the shutdown message.
			in.write(("!hi ok\n!a\n" + tooLong + "\nno prefix\n!stopBot\n").getBytes());
		}
		assertTrue(bot.waitFor(5, TimeUnit.MINUTES));
		output = new String(Files.readAllBytes(new File(dir, "run.log").toPath()));
		assertEquals(0, bot.exitValue(), output);
		List<String> sent = new ArrayList<String>();
		for (String line : output.split("\n")) {
			// 18 is the length of "[Console#general] ", so only the sent text is kept.
			if (line.startsWith("[Console#general] ")) sent.add(line.substring(18));
		}
		assertEquals(4, sent.size(), output);
		// The answer may hold only the letters h, i, o, k and spaces, optionally followed by
		// "/null\".
		assertTrue(sent.get(0).matches("[hiok ]*(/null\\\\)?"), sent.get(0));
		assertEquals("Error: Input too short. Must be at least 2 characters.", sent.get(1));
		assertTrue(sent.get(2).startsWith("Error: Input too long. Must be 300 characters at most (Your message was 301"), sent.get(2));
		assertEquals("Bot shut down!", sent.get(3));

		// A member who does not own the server cannot stop the bot: it answers on until the console ends.
		Process member = ProgramRun.start(dir, new String[] {"-Ddiscord.owner=false"}, main, "bot");
		try (OutputStream in = member.getOutputStream()) {
			in.write("!stopBot\n!a\n".getBytes());
		}
		assertTrue(member.waitFor(5, TimeUnit.MINUTES));
		output = new String(Files.readAllBytes(new File(dir, "run.log").toPath()));
		// This run rewrote run.log, so the absence of "Bot shut down!" refers to this run alone,
		// while the short-input error shows "!a" was still answered after "!stopBot".
		assertTrue(!output.contains("Bot shut down!") && output.contains("[Console#general] Error: Input too short."), output);
	}
}
