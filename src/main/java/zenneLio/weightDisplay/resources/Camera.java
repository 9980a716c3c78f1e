/*
 * Free-flying first-person camera driven by GLFW keys and cursor motion. Each update reads W/S,
 * A/D and Space/X into forward, sideways and vertical speeds, and turns them into a displacement
 * along the current yaw scaled by wd.delta. It then adds cursor movement to pitch and yaw.
 * Movement and turning happen only while wd.cursorGrabbed is true.
 */
package zenneLio.weightDisplay.resources;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

import zenneLio.weightDisplay.main.WeightDisplay;

public class Camera {

    private Vector3f position = new Vector3f(-13.25f, 19.39f, 18.71f);
    private float pitch = 20.500006f;
    private float yaw = 33.800014f;
    private float roll;

    private long window;
    private WeightDisplay wd;

    private static final float MOVE_SPEED = 0.02f;
    private float currentSpeed = 0f;
    private float currentStraveSpeed = 0f;
    private float currentVerticalSpeed = 0f;

    private static final float MOUSE_SENSITIVITY = 0.1f;

    public Camera(long window, WeightDisplay wd) {
        this.window = window;
        this.wd = wd;
    }

    public void update() {
        checkInputs();
        // With speed 0.02 and a delta of 16 this gives 0.00032 units for this update.
        float distance = currentSpeed * wd.delta / 1000;
        // Angles are wrapped by one full turn once they pass 361 or -361, keeping them roughly
        // within that range.
        if (yaw >= 361) {
            yaw += -360;
        }
        if (yaw <= -361) {
            yaw += 360;
        }
        if (pitch >= 361) {
            pitch += -360;
        }
        if (pitch <= -361) {
            pitch += 360;
        }

        // Yaw is negated and the result subtracted, so with yaw 0 and W held, dx is 0 and the
        // camera moves toward negative z.
        float dx = (float) (distance * Math.sin(Math.toRadians(-getYaw())));
        float dz = (float) (distance * Math.cos(Math.toRadians(-getYaw())));
        move(-dx, (currentVerticalSpeed) * (wd.delta / 1000f), -dz);

        distance = currentStraveSpeed * wd.delta / 1000;
        // Adding 90 degrees gives the sideways axis; unlike forward motion, this displacement is
        // added without negation.
        dx = (float) (distance * Math.sin(Math.toRadians(-getYaw() + 90)));
        dz = (float) (distance * Math.cos(Math.toRadians(-getYaw() + 90)));
        move(dx, 0, dz);

        mouse();
    }

    public void move(float dx, float dy, float dz) {
        position.x += dx;
        position.y += dy;
        position.z += dz;
    }

    private void checkInputs() {
        // glfwGetKey returns 1 for a pressed key. When both keys of a pair are held, the first one
        // checked wins: W over S, D over A, Space over X.
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_W) == 1 && wd.cursorGrabbed) {
            currentSpeed = MOVE_SPEED;
        } else if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_S) == 1 && wd.cursorGrabbed) {
            currentSpeed = -MOVE_SPEED;
        } else {
            currentSpeed = 0f;
        }

        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_D) == 1 && wd.cursorGrabbed) {
            currentStraveSpeed = MOVE_SPEED;
        } else if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_A) == 1 && wd.cursorGrabbed) {
            currentStraveSpeed = -MOVE_SPEED;
        } else {
            currentStraveSpeed = 0f;
        }

        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_SPACE) == 1 && wd.cursorGrabbed) {
            currentVerticalSpeed = MOVE_SPEED;
        } else if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_X) == 1 && wd.cursorGrabbed) {
            currentVerticalSpeed = -MOVE_SPEED;
        } else {
            currentVerticalSpeed = 0f;
        }
    }

    public Vector3f getPosition() {
        return position;
    }

    public float getPitch() {
        return pitch;
    }

    public float getYaw() {
        return yaw;
    }

    public float getRoll() {
        return roll;
    }

    /**
     * Cursor position from the previous call; both start at 0, so the first call treats the whole
     * current position as movement.
     */
    private double lastDx = 0;
    private double lastDy = 0;

    private void mouse() {

        double[] xPos = new double[1];
        double[] yPos = new double[1];
        double dy = 0, dx = 0;

        GLFW.glfwGetCursorPos(window, xPos, yPos);
        {
            dx = xPos[0] - lastDx;
            dy = yPos[0] - lastDy;

            lastDx = xPos[0];
            lastDy = yPos[0];
        }
        // The last position is stored before this check so that motion made while the cursor is
        // free is not applied once it is grabbed again.
        if (!wd.cursorGrabbed) {
            return;
        }
        float pitchChange = -(float) (dy * MOUSE_SENSITIVITY);
        // The two negations cancel, so pitch increases by 0.1 for each unit the cursor's y grows.
        pitch += -pitchChange;
        float yawChange = (float) (dx * MOUSE_SENSITIVITY);
        
        yaw += yawChange;

    }

}
