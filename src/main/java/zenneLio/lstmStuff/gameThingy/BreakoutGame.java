package zenneLio.lstmStuff.gameThingy;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Breakout on an 84x84 frame, stepped one frame at a time by its caller (the deep-Q example): the
 * paddle at the bottom bounces the ball into the bricks at the top. A brick hit raises the score
 * by one, a lost ball lowers it by one and costs a life; the game is over when the lives or the
 * bricks run out.
 */
public class BreakoutGame extends JPanel {
	
	private JFrame frame;
	//frame
	private final int width = 84;
	private final int height = 84;
	/**
	 * The 84x84 frame is drawn four times as large, at 336x336 pixels on screen.
	 */
	private final int scale = 4;
	//bricks
	private final int brickRows = 6;
	private final int brickCols = 12;
	private final int brickWidth = 7;
	private final int brickHeight = 3;
	/**
	 * Bricks fill the full 84-pixel width (12 * 7) and rows 12 to 29 (6 rows of 3).
	 */
	private final int bricksTop = 12;
	private boolean[][] bricks = new boolean[brickRows][brickCols];
	private int bricksLeft;
	//paddle
	private final int paddleWidth = 12;
	private final int paddleY = 78;
	private double paddleX;
	private int paddleSpeed = 2;
	//ball
	private final int ballSize = 2;
	private final double ballSpeed = 1.5;
	private double ballX, ballY, ballDX, ballDY;
	//game persistence
	private BufferedImage image;
	private Graphics2D g2;
	private Graphics g = null;
	private double score = 0;
	private int lives;
	private boolean gameOver = false;
	//controls
	private boolean left = false, right = false;
	private Random random = new Random();
	private static final Color[] brickColors = {new Color(200, 72, 72), new Color(198, 108, 58), new Color(180, 122, 48), new Color(162, 162, 42), new Color(72, 160, 72), new Color(66, 72, 200)};
	
	public BreakoutGame() {
		this.setPreferredSize(new Dimension(width * scale, height * scale));
		this.setLayout(null);
	}
	
	public void create() {
		frame = new JFrame("Breakout");
		frame.setResizable(false);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setContentPane(this);
		frame.pack();
		frame.setVisible(true);
	}
	
	public void init() {
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		g2 = (Graphics2D) image.getGraphics();
		// getGraphics returns null until the panel is shown, so this waits for create() to have
		// made the frame visible.
		while(g == null) {
			g = getGraphics();
			try {
				Thread.sleep(10);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for(int i = 0; i < brickRows; i++) {
			for(int j = 0; j < brickCols; j++) {
				bricks[i][j] = true;
			}
		}
		bricksLeft = brickRows * brickCols;
		score = 0;
		lives = 3;
		gameOver = false;
		left = false;
		right = false;
		paddleX = (width - paddleWidth) / 2.0;
		serve();
		draw();
	}
	
	/**
	 * Puts the ball just above the middle of the paddle, heading up at a random angle.
	 */
	private void serve() {
		// nextDouble in [0, 1) gives an angle within 45 degrees of straight up, on either side.
		double angle = (random.nextDouble() - 0.5) * Math.PI / 2;
		ballX = paddleX + paddleWidth / 2.0 - ballSize / 2.0;
		ballY = paddleY - ballSize - 1;
		ballDX = ballSpeed * Math.sin(angle);
		ballDY = -ballSpeed * Math.cos(angle);
	}
	
	public void destroy() {
		frame.setVisible(false);
		frame.dispose();
	}
	
	private void update() {
		if(gameOver) return;
		//move the paddle
		if(left && !right) paddleX = Math.max(0, paddleX - paddleSpeed);
		if(right && !left) paddleX = Math.min(width - paddleWidth, paddleX + paddleSpeed);
		//move the ball, bouncing off the walls and the ceiling
		ballX += ballDX;
		ballY += ballDY;
		if(ballX < 0) {
			// The overshoot is mirrored back into the field so the ball keeps its speed; for
			// example, x = -0.5 becomes 0.5.
			ballX = -ballX;
			ballDX = -ballDX;
		}
		if(ballX > width - ballSize) {
			ballX = 2 * (width - ballSize) - ballX;
			ballDX = -ballDX;
		}
		if(ballY < 0) {
			ballY = -ballY;
			ballDY = -ballDY;
		}
		//bricks: the one under the ball's centre breaks and the ball turns back vertically
		int col = (int) ((ballX + ballSize / 2.0) / brickWidth);
		// floor, not an int cast, so a centre up to one brick above bricksTop gives row -1 instead
		// of row 0.
		int row = (int) Math.floor((ballY + ballSize / 2.0 - bricksTop) / brickHeight);
		if(row >= 0 && row < brickRows && col >= 0 && col < brickCols && bricks[row][col]) {
			bricks[row][col] = false;
			bricksLeft--;
			score += 1;
			// Only the vertical direction flips, whichever side of the brick was hit.
			ballDY = -ballDY;
		}
		//paddle: where the ball lands on it sets the angle it leaves at
		if(ballDY > 0 && ballY + ballSize >= paddleY && ballY + ballSize <= paddleY + ballSpeed + 1
				&& ballX + ballSize >= paddleX && ballX <= paddleX + paddleWidth) {
			// The ball centre is at most 7 either side of the paddle centre, so offset stays in -1
			// .. 1 and the angle within 60 degrees of vertical.
			double offset = (ballX + ballSize / 2.0 - (paddleX + paddleWidth / 2.0)) / (paddleWidth / 2.0 + 1);
			double angle = offset * Math.PI / 3;
			ballDX = ballSpeed * Math.sin(angle);
			ballDY = -ballSpeed * Math.cos(angle);
		}
		//a ball past the paddle is lost
		if(ballY > height) {
			score -= 1;
			lives--;
			serve();
		}
		if(lives <= 0 || bricksLeft == 0) {
			gameOver = true;
		}
	}
	
	private void draw() {
		g2.setColor(Color.BLACK);
		g2.fillRect(0, 0, width, height);
		for(int i = 0; i < brickRows; i++) {
			g2.setColor(brickColors[i]);
			for(int j = 0; j < brickCols; j++) {
				if(bricks[i][j]) {
					// Each brick is drawn one pixel smaller each way, leaving dark gaps between
					// bricks.
					g2.fillRect(j * brickWidth, bricksTop + i * brickHeight, brickWidth - 1, brickHeight - 1);
				}
			}
		}
		g2.setColor(Color.WHITE);
		g2.fillRect((int) paddleX, paddleY, paddleWidth, 2);
		g2.fillRect((int) ballX, (int) ballY, ballSize, ballSize);
		//finally
		g.drawImage(image, 0, 0, width * scale, height * scale, null);
	}
	
	/**
	 * Steps one frame; init() must have run first.
	 */
	public void renderNextFrame() {
		// Update runs before draw, so the frame shows the state after this step.
		update();
		draw();
	}
	
	/**
	 * Returns the live 84x84 buffer that the next frame paints over.
	 */
	public BufferedImage getCurrentFrame() {
		return image;
	}
	
	public void setLeft(boolean b) {
		left = b;
	}
	
	public void setRight(boolean b) {
		right = b;
	}
	
	/**
	 * Pixels the paddle moves per frame.
	 */
	public void setPaddleSpeed(int speed) {
		paddleSpeed = speed;
	}
	
	public double getScore() {
		return score;
	}
	
	public boolean isGameOver() {
		return gameOver;
	}
}
