/*
 * Opens a GLFW window on its own render thread and draws a stack of weight matrices, one layer per
 * depth index, spaced along z. open() starts the thread and blocks until run() has built the
 * window, matrices and meshers, so getMatrix and notifyChange only return or record anything after
 * that. A caller edits a layer's weights and then calls notifyChange, and the render loop
 * re-meshes that layer at the start of its next frame. Keys N and P step a selection through the
 * stack by animating layers away or back, F8 toggles cursor capture and F9 toggles relative
 * brightness. dispose() ends the loop, after which the window and loader and renderer resources
 * are released.
 */
package zenneLio.weightDisplay.main;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL13.GL_MULTISAMPLE;

import java.awt.Dimension;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.opengl.GL;

import zenneLio.weightDisplay.renderer.BlocksRenderer;
import zenneLio.weightDisplay.renderer.WeightsMesher;
import zenneLio.weightDisplay.resources.Camera;
import zenneLio.weightDisplay.resources.Loader;

public class WeightDisplay implements Runnable
{
	/**
	 * Long.MAX_VALUE marks "no window", which setPos checks before touching GLFW.
	 */
	private long window = Long.MAX_VALUE;
	private Thread renderThread;
	/**
	 * Volatile because these flags are written on one thread and read on the other.
	 */
	private volatile boolean shouldRender = true;
	private String title;
	/**
	 * Time since the previous frame started, in microseconds (nanoseconds divided by 1000).
	 */
	public float delta = 1.0f;
	public boolean cursorGrabbed = false;
	private volatile boolean initialized = false;

	private WeightMatrix[] weights;
	private WeightsMesher[] meshers;
	private boolean[] dirty;
	private int width;
	private int height;

	private int depth;

	/**
	 * GLFW is initialised on the calling thread, while the window itself is created later on the
	 * render thread; the thread is built once here and not yet started.
	 */
	public WeightDisplay(String title , int width , int height , int depth) throws Exception
	{
		if(!glfwInit())
			throw new Exception("Error initializing GLFW!");

		this.title = title;
		this.width = width;
		this.height = height;
		this.depth = depth;

		renderThread = new Thread(this);

	}

	/**
	 * Because the thread is created only in the constructor, a second call makes Thread.start
	 * throw IllegalThreadStateException.
	 */
	public void open()
	{
		shouldRender = true;
		initialized = false;
		renderThread.start();
		while(!initialized)
		{
			try
			{
				Thread.sleep(128);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public void dispose()
	{
		shouldRender = false;
	}

	private void createWindow() throws Exception
	{
		// Requests 16 samples for multisampling, which run() then enables with GL_MULTISAMPLE.
		glfwWindowHint(GLFW_SAMPLES , 16);

		window = glfwCreateWindow(427 , 320 , title , 0 , 0);

		glfwHideWindow(window);

		if(window == 0)
		{
			throw new Exception("Error creating window!");
		}

		GLFWVidMode videoMode = glfwGetVideoMode(glfwGetPrimaryMonitor());
		// Centres the window at its created size.
		glfwSetWindowPos(window , (videoMode.width() - 427) / 2 , (videoMode.height() - 320) / 2);

		glfwShowWindow(window);

	}

	@Override
	public void run()
	{
		try
		{
			createWindow();

			glfwMakeContextCurrent(window);

			GL.createCapabilities();
			glEnable(GL_MULTISAMPLE);

			Loader loader = new Loader();

			weights = new WeightMatrix[depth];
			meshers = new WeightsMesher[depth];
			dirty = new boolean[depth];

			int faceCount = 0;

			// Layer spacing is 128 / depth clamped to the range 5 to 16: depth 32 gives 4, raised
			// to 5, and depth 4 gives 32, lowered to 16.
			float distance = Math.min(16f,Math.max(5f,128f / (float) depth));

			for(int i = 0; i<depth; i++)
			{
				// Layer i sits at z = -i * distance, so layer 0 is nearest the origin.
				weights[i] = new WeightMatrix(width , height , -i * distance , distance);
				meshers[i] = new WeightsMesher(weights[i]);
				meshers[i].meshChunk(loader);
				dirty[i] = false;

				faceCount += meshers[i].getLastFaceCount();
			}
			System.out.println("" + Integer.toString(faceCount) + " total faces");

			BlocksRenderer renderer = new BlocksRenderer(window);

			Camera cam = new Camera(window,this);

			initialized = true;

			int frameCntr = 0;
			long debugTimer = System.currentTimeMillis();

			long frameTimer = System.nanoTime();
			long triggerDelay = System.currentTimeMillis();

			// target frame time in nanoseconds (64 frames per second)
			long frameTime = 1000L * 1000L * 1000L / 64L;
			int selectPos = 0;
			boolean holdingShift = false;

			while(shouldRender)
			{
				// On the first frame this is the time spent since frameTimer was set before the
				// loop.
				delta = (float) (System.nanoTime() - frameTimer) / 1000.0f;
				// The frame starts here, so its rendering counts towards the sleep below.
				frameTimer = System.nanoTime();

				cam.update();

				glfwPollEvents();

				for(int i = 0; i<depth; i++)
				{
					if(dirty[i])
					{
						// Cleared first, so a change notified during meshing is meshed next frame.
						dirty[i] = false;
						meshers[i].meshChunk(loader);
					}
					weights[i].updateAnimation();

				}
				renderer.render(cam , meshers);

				glfwSwapBuffers(window);

				frameCntr++;

				// F8, F9, N and P share one 200 ms debounce timer, so a press of any of them
				// blocks all four for that time.
				if(glfwGetKey(window , GLFW_KEY_F8) == GLFW_PRESS)
				{
					if(System.currentTimeMillis() - triggerDelay >= 200)
					{
						if(cursorGrabbed)
						{
							glfwSetInputMode(window , GLFW_CURSOR , GLFW_CURSOR_NORMAL);
							cursorGrabbed = false;
						}
						else
						{
							glfwSetInputMode(window , GLFW_CURSOR , GLFW_CURSOR_DISABLED);
							cursorGrabbed = true;
						}

						triggerDelay = System.currentTimeMillis();
					}
				}

				if(glfwGetKey(window , GLFW_KEY_F9) == GLFW_PRESS)
				{
					if(System.currentTimeMillis() - triggerDelay >= 200)
					{
						for(int i = 0; i<depth; i++)
						{
							// Meshed at once rather than through the dirty flags, so every layer
							// is rebuilt on this frame.
							meshers[i].setUseRelativeBrightness(!meshers[i].isUsingRelativeBrightness());
							meshers[i].meshChunk(loader);
						}

						triggerDelay = System.currentTimeMillis();
					}
				}

				if(glfwGetKey(window , GLFW_KEY_LEFT_SHIFT) == GLFW_PRESS || glfwGetKey(window , GLFW_KEY_RIGHT_SHIFT) == GLFW_PRESS)
				{
					holdingShift = true;
				}
				else
				{
					holdingShift = false;
				}

				// With depth 32 and selectPos 0, Shift+N makes layers 0 and 1 disappear, sets
				// selectPos to 2, and moves layers 2 to 31 forward two spacings; without Shift
				// only layer 0 goes and the rest move one spacing.
				if(glfwGetKey(window , GLFW_KEY_N) == GLFW_PRESS)
				{
					if(System.currentTimeMillis() - triggerDelay >= 200)
					{
						// Ignored while any layer is animating, which also ensures setAnimation is
						// never dropped for a busy layer.
						if(!anyInAnimation())
						{
							// The last layer can never be removed; if only two remain, Shift falls
							// back to removing one.
							if(selectPos < weights.length - 1)
							{
								if(holdingShift && selectPos < weights.length - 2)
								{
									weights[selectPos].setAnimation(WeightMatrix.ANIMATION_DISAPEAR , 2);
									weights[selectPos + 1].setAnimation(WeightMatrix.ANIMATION_DISAPEAR , 2);
									selectPos += 2;

									for(int i = weights.length - 1; i>=selectPos; i--)
									{
										weights[i].setAnimation(WeightMatrix.ANIMATION_MOVE_RIGHT , 2);
									}
								}
								else
								{
									weights[selectPos].setAnimation(WeightMatrix.ANIMATION_DISAPEAR , 1);
									selectPos += 1;

									for(int i = weights.length - 1; i>=selectPos; i--)
									{
										weights[i].setAnimation(WeightMatrix.ANIMATION_MOVE_RIGHT , 1);
									}
								}

								triggerDelay = System.currentTimeMillis();
							}
						}
					}
				}

				// Reverses N: the one or two layers just below selectPos reappear, and layers from
				// selectPos onward move back.
				if(glfwGetKey(window , GLFW_KEY_P) == GLFW_PRESS)
				{
					if(System.currentTimeMillis() - triggerDelay >= 200)
					{
						if(!anyInAnimation())
						{
							if(selectPos > 0)
							{
								if(holdingShift && selectPos > 1)
								{
									weights[selectPos - 1].setAnimation(WeightMatrix.ANIMATION_APPEAR , 2);
									weights[selectPos - 2].setAnimation(WeightMatrix.ANIMATION_APPEAR , 2);

									// Runs before selectPos is lowered, so the reappearing layers
									// are not also moved.
									for(int i = weights.length - 1; i>=selectPos; i--)
									{
										weights[i].setAnimation(WeightMatrix.ANIMATION_MOVE_LEFT , 2);
									}

									selectPos -= 2;
								}
								else
								{
									weights[selectPos - 1].setAnimation(WeightMatrix.ANIMATION_APPEAR , 1);

									for(int i = weights.length - 1; i>=selectPos; i--)
									{
										weights[i].setAnimation(WeightMatrix.ANIMATION_MOVE_LEFT , 1);
									}

									selectPos -= 1;
								}
								triggerDelay = System.currentTimeMillis();
							}
						}
					}
				}

				// About once a second the title shows frames divided by elapsed seconds, for
				// example 64 frames in 1000 ms giving 64.0000FPS.
				if(System.currentTimeMillis() - debugTimer >= 1 * 1000)
				{
					long diff = System.currentTimeMillis() - debugTimer;
					double fps = frameCntr / (diff / 1000.0);
					glfwSetWindowTitle(window , title + " - " + String.format("%.4f" , fps) + "FPS");
					frameCntr = 0;
					debugTimer = System.currentTimeMillis();
				}

				// Sleeps out the rest of a 15,625,000 ns frame in whole milliseconds: a 5 ms frame
				// sleeps 10 ms, and a frame over budget sleeps 0.
				Thread.sleep(Math.max(0,(long)((frameTime - (System.nanoTime() - frameTimer)) / (1000.0 * 1000.0))));

			}

			try
			{
				glfwHideWindow(window);
				glfwDestroyWindow(window);
				// Restores the sentinel so later setPos calls do nothing.
				window = Long.MAX_VALUE;

				loader.cleanUp();
				renderer.cleanUp();
				// Nulled arrays make getMatrix return null and notifyChange a no-op from here on.
				weights = null;
				meshers = null;
				dirty = null;
				System.gc();

			}
			catch(Exception e)
			{
				System.err.println("Error disposing frame!");
				e.printStackTrace();
			}

		}
		catch(Exception e)
		{
			// Releases open(), which would otherwise wait forever for a setup that failed.
			initialized = true;
			System.err.println("Error rendering!");
			e.printStackTrace();

			dispose();
		}

	}

	private boolean anyInAnimation()
	{
		for(WeightMatrix wm : weights)
			if(wm.isInAnimation())
				return true;

		return false;
	}

	/**
	 * Does nothing before the window exists or after it is destroyed.
	 */
	public void setPos(int xpos , int ypos)
	{
		if(window == Long.MAX_VALUE)
			return;

		glfwSetWindowPos(window , xpos , ypos);
	}

	/**
	 * Only the stored title changes; the window shows it at the next once-a-second FPS update, or
	 * at creation if called before open.
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * Returns null before open() finishes or after shutdown; an index outside 0 to depth-1 throws.
	 */
	public WeightMatrix getMatrix(int depth)
	{
		if(weights == null)
			return null;

		return weights[depth];
	}

	/**
	 * Only sets a flag, so several calls before the next frame cause a single re-mesh.
	 */
	public void notifyChange(int depth)
	{
		if(dirty == null)
			return;

		dirty[depth] = true;
	}

	/**
	 * GLFW writes the width and height into one-element buffers, which are read back at index 0.
	 */
	public static Dimension getWindowSize(long window)
	{
		IntBuffer w = BufferUtils.createIntBuffer(1);
		IntBuffer h = BufferUtils.createIntBuffer(1);
		glfwGetWindowSize(window , w , h);
		return new Dimension(w.get(0) , h.get(0));
	}
}
