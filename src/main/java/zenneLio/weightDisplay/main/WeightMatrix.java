/*
 * Holds a width×height grid of weights in row-major order plus the position and scale at which one
 * display layer is drawn, and animates that placement along z. setAnimation starts one of four
 * 30-step animations and is ignored while one is running; updateAnimation advances the running one
 * by a single step per call, which the display does once per frame. Disappear shrinks scale to
 * zero while moving forward, appear undoes it, and the move types shift z by acount layer
 * spacings.
 */
package zenneLio.weightDisplay.main;

import org.joml.Vector3f;

public class WeightMatrix
{
	public static final int BLOCK_FACE_LEFT = 0;
	public static final int BLOCK_FACE_RIGHT = 1;
	public static final int BLOCK_FACE_FRONT = 2;
	public static final int BLOCK_FACE_BACK = 3;
	public static final int BLOCK_FACE_TOP = 4;
	public static final int BLOCK_FACE_BOTTOM = 5;

	public double[] weights;

	private Vector3f pos = new Vector3f(0f , 0f , 0f);
	private float scale;

	private int width;
	private int height;

	private float distance = 0f;

	private float originalScale;

	private boolean inAnimation = false;

	private int animationType = 0;
	private int animationStep;
	private int acount;
	
	public static final int ANIMATION_DISAPEAR = 0;
	public static final int ANIMATION_APPEAR = 1;
	public static final int ANIMATION_MOVE_RIGHT = 2;
	public static final int ANIMATION_MOVE_LEFT = 3;

	/**
	 * Steps per animation; at the display's 64 frames per second this lasts about 0.47 s.
	 */
	private static final int animationLength = 30;

	public WeightMatrix(int width , int height , float zPos , float distance)
	{
		this.width = width;
		this.height = height;
		this.distance = distance;

		weights = new double[width * height];

		for(int i = 0; i<width * height; i++)
			weights[i] = 0;

		// Scale times width is always 16; width 8 gives scale 2.
		scale = 16f / (float) width;

		// Only z is set; x and y stay at 0.
		pos.set(pos.x() , pos.y() , zPos);

		originalScale = scale;
	}

	public void updateAnimation()
	{
		if(!inAnimation)
			return;

		if(animationType == ANIMATION_DISAPEAR)
		{
			// Over 30 steps z rises by 2 * acount * distance in total, for example 10 for spacing
			// 5 and acount 1.
			pos.set(pos.x() , pos.y() , pos.z() + distance * acount * 2f / (float) animationLength);
			scale -= (originalScale / (float) animationLength);

			// Forces exactly zero on the last step, removing float drift from the repeated
			// subtraction.
			if(animationStep == animationLength - 1)
				scale = 0f;
		}
		else if(animationType == ANIMATION_APPEAR)
		{
			pos.set(pos.x() , pos.y() , pos.z() - distance * acount * 2f / (float) animationLength);
			scale += (originalScale / (float) animationLength);

			if(animationStep == animationLength - 1)
				scale = originalScale;
		}
		else if(animationType == ANIMATION_MOVE_RIGHT)
		{
			// Over 30 steps z shifts by acount * distance, exactly acount layer spacings.
			pos.set(pos.x() , pos.y() , pos.z() + distance * acount / (float) animationLength);
		}
		else if(animationType == ANIMATION_MOVE_LEFT)
		{
			pos.set(pos.x() , pos.y() , pos.z() - distance * acount / (float) animationLength);
		}
		else
		{
			inAnimation = false;
		}

		animationStep++;

		if(animationStep == animationLength)
			inAnimation = false;
	}

	/**
	 * Dropped while another animation runs; the new one starts on the next updateAnimation call.
	 */
	public void setAnimation(int animationType , int acount)
	{
		if(inAnimation)
			return;
		
		this.animationType = animationType;
		inAnimation = true;
		animationStep = 0;
		this.acount = acount;
	}

	public boolean isInAnimation()
	{
		return inAnimation;
	}

	public double getWeight(int x , int y)
	{
		return weights[indx(x , y)];
	}

	/**
	 * Row-major index with no bounds check: width 8 and (3, 2) give 19.
	 */
	public int indx(int x , int y)
	{
		return y * width + x;
	}

	public void setWeightVal(int x , int y , double val)
	{
		weights[indx(x , y)] = val;
	}

	/**
	 * Returns the live vector, so changing it moves the drawn layer.
	 */
	public Vector3f getPos()
	{
		return pos;
	}

	public float getScale()
	{
		return scale;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

}
