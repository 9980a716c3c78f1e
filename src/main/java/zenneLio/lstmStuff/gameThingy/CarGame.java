/*
 * A car-dodging game that is drawn into an 84x84 off-screen image and copied, scaled up four
 * times, onto a Swing panel. A background thread calls init and then runs update followed by draw
 * about 30 times a second until lives reach zero. Code outside the class can instead step frames
 * with renderNextFrame and read them with getCurrentFrame. The up/down/left/right flags are set by
 * arrow-key events while userInput is true, or through the setters, and update reads them on each
 * frame.
 */
package zenneLio.lstmStuff.gameThingy;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class CarGame extends JPanel implements KeyListener, Runnable {
	
	public JFrame frame;
	private BufferedImage roadImage;
	//cars
	private final int maxCars = 5;
	/**
	 * Traffic other than the player, capped at maxCars: update removes cars that drive off and
	 * spawns new ones.
	 */
	private List<Car> currCars = new ArrayList<Car>(maxCars);
	private Car playerCar;
	//frame
	private final int width = 84;
	private final int height = 84;
	private final int scale = 4;
	//score
	private final int framesPerRound = 200;
	/**
	 * Pixels per update that the player moves, used for both vertical and horizontal movement.
	 */
	private final double updownSpeed = 1.5;
	//game persistence
	private BufferedImage image;
	/**
	 * g2 paints the small image; g is the panel's graphics that draw copies the scaled image onto.
	 */
	private Graphics2D g2;
	private Graphics g = null;
	private boolean running = false;
	private double score = 0;
	private int lives;
	/**
	 * Frames left for the blinking LAP notice.
	 */
	private int scoreDisplayTimer = 0;
	private int currentFrame = 0;
	private boolean gameOver = false;
	//controls
	private boolean userInput = true;
	private boolean up = false, down = false, left = false, right = false;
	//movement
	private double currSpeed = 0.1;
	private double roadX = 0.0;
	//thread
	private Thread t;
	//rendering
	private Random random = new Random();
	private static final Color carColor = new Color(0, 148, 255), carColor2 = new Color(0, 22, 38);
	private static final Color playerCarColor = new Color(255, 144, 255), playerCarColor2 = new Color(38, 21, 38);
	
	public CarGame() {
		try {
			// On failure a blank road 10 px wider than the frame is used, so the scroll arithmetic
			// in draw still has a nonzero width.
			roadImage = ImageIO.read(new File("road.png"));
		} catch (Exception e) {
			e.printStackTrace();
			roadImage = new BufferedImage(width + 10, height, BufferedImage.TYPE_INT_RGB);
		}
		this.setPreferredSize(new Dimension(width * scale, height * scale));
		this.setFocusable(true);
		this.requestFocus();
		this.setLayout(null);
		this.addKeyListener(this);
	}
	
	public void init() {
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		g2 = (Graphics2D) image.getGraphics();
		g2.setFont(new Font("Monospaced",Font.BOLD,24));
		// getGraphics returns null until the panel is displayable, so if create is not called
		// first this loop never ends.
		while(g == null){
			g = getGraphics();
			try {
				Thread.sleep(10);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		currCars.clear();
		score = 0;
		up = false;
		down = false;
		right = false;
		left = false;
		currSpeed = 0;
		gameOver = false;
		currSpeed = 0.1;
		roadX = 0;
		// The player is moved only by input and never by updatePosition, so its speed has no
		// effect.
		playerCar = new Car(currSpeed, false, 5 + 6, 37);
		currentFrame = 0;
		scoreDisplayTimer = 0;
		lives = 2;
	}
	
	public void startGame() {
		t = new Thread(this);
		t.start();
	}
	
	public void run() {
		init();
		running = true;
		// 1,000,000,000 / 30 gives about 33,333,333 ns per frame; the 2 ms sleep stops the loop
		// from spinning between frames.
		long targetTime = 1000 * 1000000 / 30;
		long timer = System.nanoTime();
		long debugTimer = System.currentTimeMillis();
		int fps = 0;
		while(running) {
			if(System.nanoTime() - timer >= targetTime) {
				timer = System.nanoTime();
				//update game state
				update();
				//draw game state
				draw();
				fps++;
			}
			if(gameOver) {
				running = false;
			}
			if(System.currentTimeMillis() - debugTimer >= 1000) {
				debugTimer = System.currentTimeMillis();
				System.out.println("FPS: " + Integer.toString(fps));
				fps = 0;
			}
			try {
				Thread.sleep(2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void create() {
		frame = new JFrame("Car Game");
		frame.setResizable(false);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setContentPane(this);
		// The listener is also added to the frame, so arrow keys work whether the frame or the
		// panel has focus.
		frame.addKeyListener(this);
		frame.pack();
		frame.setVisible(true);
		this.setFocusable(true);
		this.requestFocus();
	}
	
	public void destroy() {
		frame.setVisible(false);
		frame.dispose();
	}
	
	public void update() {
		currSpeed += 0.005;
		//update car positions
		for(int i = 0; i < currCars.size(); i++) {
			// Each car gains 0.01 speed per update on top of its spawn speed.
			currCars.get(i).changeSpeed(0.01);;
			currCars.get(i).updatePosition();
			// The i-- ensures that the car shifted into slot i after the removal is still checked.
			if(currCars.get(i).getX() > width + 20 || currCars.get(i).getX() < -20) {
				currCars.remove(i); i--;
			}
		}
		//generate new cars
		if(currCars.size() < maxCars) {
			// While there are fewer than maxCars, each update has a 1 in 5 chance to spawn a car.
			if(random.nextInt(5) == 0) {
				int y = random.nextInt(84);
				// Rows 82 and 83 are dropped. Rows above 37 drive left from x = 94; for example, y
				// = 40 gives a left-moving car at x = 94, and y = 20 gives a right-moving car at x
				// = -10.
				if(y < 82) {
					boolean left = y > height / 2 - 5;
					// The random base speed is in [0, 0.35), and the current road speed is added
					// on top.
					Car c = new Car(random.nextDouble() * 0.35, left, left?width + 10:-10, y);
					c.changeSpeed(currSpeed);
					currCars.add(c);
				}
			}
		}
		//check car collisions
		for(int i = 0; i < currCars.size(); i++) {
			if(playerCar.collidesWith(currCars.get(i))) {
				// For example, a crash at currSpeed 0.6 costs 1.6 points. The remaining cars then
				// lose that same 0.6 bonus before currSpeed resets to 0.1.
				score -= 1 + currSpeed;
				lives--;
				currCars.remove(i); i--;
				for(Car c : currCars) {
					c.changeSpeed(-currSpeed);
				}
				currSpeed = 0.1;
			}
		}
		//handle input
		if(up && !down) { //move up
			playerCar.setY(playerCar.getY() - updownSpeed);
			if(playerCar.getY() < 0) playerCar.setY(0);
		}
		if(down && !up) { //move down
			playerCar.setY(playerCar.getY() + updownSpeed);
			if(playerCar.getY() > height + 8) playerCar.setY(height + 8);
		}
		if(right && !left) { //move right
			playerCar.setX(playerCar.getX() + updownSpeed);
			// 74 = width - 10 keeps the 11-pixel-wide car body inside the frame.
			if(playerCar.getX() > width-10) playerCar.setX(width-10);
		}
		if(left && !right) { //move left
			playerCar.setX(playerCar.getX() - updownSpeed);
			if(playerCar.getX() < 0) playerCar.setX(0);
		}
		//update frame
		currentFrame++;
		// Every 200 updates a lap is counted and the LAP notice is shown for 30 frames.
		if(currentFrame >= framesPerRound) {
			score += 1 + currSpeed;
			scoreDisplayTimer = 30;
			currentFrame = 0;
		}
		//check end game
		if(lives <= 0) {
			gameOver = true;
		}
	}
	
	public void draw() {
		//adjust road
		roadX += currSpeed;
		// roadX wraps by the image width, and two copies are drawn side by side. For example, with
		// a 94 px road and roadX = 95, roadX becomes 1, so the copies start at -1 and 93.
		if(roadX > roadImage.getWidth()) {
			roadX -= roadImage.getWidth();
		}
		//draw road
		int firstRoadScreenX = (int) -roadX;
		int secondRoadScreenX = roadImage.getWidth() + firstRoadScreenX;
		g2.setColor(Color.BLACK);
		g2.fillRect(0, 0, width, height);
		g2.drawImage(roadImage, firstRoadScreenX, 0, roadImage.getWidth(), roadImage.getHeight(), null);
		g2.drawImage(roadImage, secondRoadScreenX, 0, roadImage.getWidth(), roadImage.getHeight(), null);
		//cars
		renderCar(playerCar, playerCarColor, playerCarColor2);
		for(Car c : currCars) {
			renderCar(c, carColor, carColor2);
		}
		//blinking lap notice
		if(scoreDisplayTimer > 0) {
			scoreDisplayTimer--;
			// Drawing only on even counts makes the notice blink, showing it on 15 of the 30
			// frames.
			if(scoreDisplayTimer % 2 == 0) {
				g2.setColor(Color.RED);
				g2.drawString("LAP!", width / 2 - g2.getFontMetrics().stringWidth("LAP!") / 2, height / 2 - g2.getFontMetrics().getHeight() / 2);
			}
		}
		
		//finally
		g.drawImage(image, 0, 0, width * scale, height * scale, null);
	}
	
	/**
	 * Draws the body as four 11-pixel lines on rows y+2 to y+5. The window squares shift 2 px
	 * right for left-moving cars so that the drawing faces the direction of travel.
	 */
	private void renderCar(Car car, Color c1, Color c2) {
		int x = (int) car.getX();
		int y = (int) car.getY();
		g2.setColor(c1);
		for(int i = 0; i < 4; i++) {
			g2.drawLine(x, y + 2 + i, x + 10, y + 2 + i);
		}
		if(!car.movingLeft) {
			//windows
			g2.setColor(c2);
			g2.fillRect(x, y, 2, 2);
			g2.fillRect(x + 6, y, 2, 2);
			g2.fillRect(x, y + 6, 2, 2);
			g2.fillRect(x + 6, y + 6, 2, 2);
		} else {
			//windows
			g2.setColor(c2);
			g2.fillRect(x + 2, y, 2, 2);
			g2.fillRect(x + 6 + 2, y, 2, 2);
			g2.fillRect(x + 2, y + 6, 2, 2);
			g2.fillRect(x + 6 + 2, y + 6, 2, 2);
		}
		g2.setColor(Color.RED);
	}
	
	public static void main(String[] args) {
		CarGame f = new CarGame();
		f.create();
		f.startGame();
		f.setUseUserInput(true);
		System.out.println(f.isUsingUserInput());
	}
	
	/**
	 * Steps a single frame without the thread; init must have run first so that g2, g and
	 * playerCar exist.
	 */
	public void renderNextFrame() {
		update();
		draw();
	}

	/**
	 * Returns the same buffer that each draw repaints, not a snapshot.
	 */
	public BufferedImage getCurrentFrame() {
		return image;
	}
	
	public void setUp(boolean b) {
		up = b;
	}
	
	public void setDown(boolean b) {
		down = b;
	}
	
	public void setLeft(boolean b) {
		left = b;
	}
	
	public void setRight(boolean b) {
		right = b;
	}
	
	public boolean getUp() {
		return up;
	}
	
	public boolean getDown() {
		return down;
	}
	
	public boolean getLeft() {
		return left;
	}
	
	public boolean getRight() {
		return right;
	}
	
	public double getScore() {
		return score;
	}
	
	public int getExtraLives() {
		return lives;
	}
	
	public boolean isGameOver() {
		return gameOver;
	}
	
	public void setUseUserInput(boolean b) {
		userInput = b;
	}
	
	public boolean isUsingUserInput() {
		return userInput;
	}
	
	/**
	 * rect is a 9x3 hitbox starting two rows below y. setX, setY and updatePosition keep it
	 * matched to the int-truncated position.
	 */
	private class Car {
		private double x = 0, y = 0;
		private double speed;
		private boolean movingLeft;
		private Rectangle rect;
		public Car(double speed, boolean movingLeft, int x, int y) {
			this.speed = speed;
			this.movingLeft = movingLeft;
			this.x = x;
			this.y = y;
			rect = new Rectangle(x, y + 2, 9, 3);
		}
		public void changeSpeed(double change) {
			speed += change;
		}
		public double getX() {
			return x;
		}
		public void setX(double x) {
			this.x = x;
			rect.x = (int) this.x;
		}
		public double getY() {
			return y;
		}
		public void setY(double y) {
			this.y = y;
			rect.y = (int) this.y + 2;
		}
		public void updatePosition() {
			if(movingLeft) {
				x -= speed;
			} else {
				x += speed;
			}
			rect.x = (int) x;
		}
		public boolean collidesWith(Car c) {
			return c.rect.intersects(rect);
		}
	}
	@Override
	public void keyTyped(KeyEvent e) {}
	@Override
	public void keyPressed(KeyEvent e) {
		// While userInput is false, key events are ignored and only the setters change the flags.
		if(userInput) {
			if(e.getKeyCode() == KeyEvent.VK_UP) {
				up = true;
			} if(e.getKeyCode() == KeyEvent.VK_DOWN) {
				down = true;
			} if(e.getKeyCode() == KeyEvent.VK_LEFT) {
				left = true;
			} if(e.getKeyCode() == KeyEvent.VK_RIGHT) {
				right = true;
			}
		}
	}
	@Override
	public void keyReleased(KeyEvent e) {
		if(userInput) {
			if(e.getKeyCode() == KeyEvent.VK_UP) {
				up = false;
			} if(e.getKeyCode() == KeyEvent.VK_DOWN) {
				down = false;
			} if(e.getKeyCode() == KeyEvent.VK_LEFT) {
				left = false;
			} if(e.getKeyCode() == KeyEvent.VK_RIGHT) {
				right = false;
			}
		}
	}

}
