/*
 * Drives CarGame by hand. It creates the game and calls init, renders each frame explicitly, feeds
 * key events straight into its listener methods, and reads the rendered frame and the game state
 * after each step. destroy runs in finally, so the game is torn down even when an assertion fails.
 */
package zenneLio.lstmStuff.gameThingy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * Steps the game frame by frame in its own window (needs a display, such as Xvfb).
 */
public class CarGameTest {

	/**
	 * Scans rows from the top and returns the first row holding a pixel of that exact RGB value,
	 * with alpha masked off, or -1 if none does.
	 */
	private static int playerTop(CarGame game) {
		BufferedImage frame = game.getCurrentFrame();
		for (int y = 0; y < frame.getHeight(); y++) {
			for (int x = 0; x < frame.getWidth(); x++) {
				if ((frame.getRGB(x, y) & 0xffffff) == 0xff90ff) {
					return y;
				}
			}
		}
		return -1;
	}

	private static void key(CarGame game, int id, int code) {
		// The game is the event source, with time 0, no modifiers and no character.
		KeyEvent e = new KeyEvent(game, id, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
		if (id == KeyEvent.KEY_PRESSED) {
			game.keyPressed(e);
		} else {
			game.keyReleased(e);
		}
	}

	@Test
	public void arrowKeysMoveTheCarAndTheSecondCrashEndsTheGame() throws Exception {
		CarGame game = new CarGame();
		game.create();
		try {
			game.init();
			game.renderNextFrame();
			int top = playerTop(game);
			key(game, KeyEvent.KEY_PRESSED, KeyEvent.VK_UP);
			for (int i = 0; i < 10; i++) {
				game.renderNextFrame();
			}
			key(game, KeyEvent.KEY_RELEASED, KeyEvent.VK_UP);
			// Ten frames with up held must raise the top row by exactly 15.
			assertEquals(top - 15, playerTop(game));

			// Weave up and down across the traffic until two cars have hit.
			int frames = 0;
			int direction = KeyEvent.VK_DOWN;
			// The cap of 100000 frames ends the loop if no second crash comes, and the assertion
			// after the loop then fails.
			while (!game.isGameOver() && frames < 100000) {
				// Every 40 frames the held key is released and the opposite one pressed, starting
				// with up on the first frame.
				if (frames % 40 == 0) {
					key(game, KeyEvent.KEY_RELEASED, direction);
					direction = direction == KeyEvent.VK_DOWN ? KeyEvent.VK_UP : KeyEvent.VK_DOWN;
					key(game, KeyEvent.KEY_PRESSED, direction);
				}
				// Lives and score are read before each frame, so a crash during that frame shows
				// up as a drop.
				int lives = game.getExtraLives();
				double score = game.getScore();
				game.renderNextFrame();
				frames++;
				if (game.getExtraLives() < lives) {
					assertEquals(lives - 1, game.getExtraLives());
					assertTrue(game.getScore() < score);
					// The game must go on after a crash exactly when there were 2 lives before it,
					// so the crash that leaves 0 ends it.
					assertEquals(lives == 2, !game.isGameOver());
				}
			}
			assertTrue(game.isGameOver());
			assertEquals(0, game.getExtraLives());
		} finally {
			game.destroy();
		}
	}
}
