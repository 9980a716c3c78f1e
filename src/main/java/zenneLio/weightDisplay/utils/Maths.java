package zenneLio.weightDisplay.utils;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import zenneLio.weightDisplay.resources.Camera;

/**
 * Matrices for the renderer. Angles are in degrees.
 */
public class Maths {

	/**
	 * Translates, then rotates about x, y and z, then scales.
	 */
	public static Matrix4f createTransformationMatrix(Vector3f translation, Vector3f rotation, float scale) {
		// JOML multiplies each step on the right, so a vertex is scaled first, then rotated about
		// z, y and x, then translated.
		return new Matrix4f().translate(translation)
				.rotateX((float) Math.toRadians(rotation.x))
				.rotateY((float) Math.toRadians(rotation.y))
				.rotateZ((float) Math.toRadians(rotation.z))
				.scale(scale);
	}

	/**
	 * The inverse of the camera's placement: pitch, yaw and roll, then the camera's position
	 * moved to the origin.
	 */
	public static Matrix4f createViewMatrix(Camera camera) {
		Vector3f position = camera.getPosition();
		// Points are moved by -position first and then rotated, so the camera sits at the origin.
		return new Matrix4f()
				.rotateX((float) Math.toRadians(camera.getPitch()))
				.rotateY((float) Math.toRadians(camera.getYaw()))
				.rotateZ((float) Math.toRadians(camera.getRoll()))
				.translate(-position.x, -position.y, -position.z);
	}

}
