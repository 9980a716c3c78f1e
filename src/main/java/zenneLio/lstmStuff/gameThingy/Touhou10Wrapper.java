package zenneLio.lstmStuff.gameThingy;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.awt.Desktop;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Controls a running game process: it launches it, reads and writes one 4-byte int at a fixed
 * address, and captures two fixed screen rectangles. Both rectangles are absolute screen
 * coordinates, so they only line up after start() has moved the window.
 */
public class Touhou10Wrapper{
	static Kernel32 kernel32 = Native.loadLibrary("kernel32", Kernel32.class);
	static User32 user32 = Native.loadLibrary("user32", User32.class);
	public static int PROCESS_VM_READ = 0x0010;
	public static int PROCESS_VM_WRITE = 0x0020;
	//the pointers and rectangles which will be used.
	public static Pointer SCORE_ADDR = new Pointer(0x474C44L);
	public static Rectangle innerGameWindow = new Rectangle(35,42,384,448);
	public static Rectangle livesWindows = new Rectangle(518,133,110,14);
	private File executable;
	private Robot robot;
	private IntByReference pid;
	private WinNT.HANDLE process;
	/**
	 * One int-sized native buffer reused by both reset() and getScore().
	 */
	private Memory scoreBuffer = new Memory(4);
	public Touhou10Wrapper(File gameExecutable){
		//sets game executable.
		this.executable = gameExecutable;
	}
	public void start() throws Exception{
		//when we need to start up the game, we open the executable and wait a bit 
		Desktop.getDesktop().open(executable);
		// FindWindow matches the exact title, so the window must exist after this fixed wait or
		// the lookups below get no window.
		Thread.sleep(8000);
		pid = new IntByReference(0);
		//gets the game window, changes focus to that window
		WinDef.HWND window = User32.INSTANCE.FindWindow(null, "Touhou Fuujinroku - Mountain of Faith v1.00a");
		user32.GetWindowThreadProcessId(window, pid);
		//gets the handle to the process so we can write to memory
		process = kernel32.OpenProcess(PROCESS_VM_READ | PROCESS_VM_WRITE | WinNT.PROCESS_VM_OPERATION,true, pid.getValue());
		// Puts the window at the screen origin with a fixed size, which is what innerGameWindow
		// and livesWindows assume.
		user32.MoveWindow(window, 0, 0, 646, 509, true);
		user32.SetForegroundWindow(window);
		robot = new Robot();
		System.out.println("[DEBUG] Process ID of game is " + Integer.toString(pid.getValue()));
		reset();
	}
	public void reset() throws Exception{//sets score to max. no really, sets score to literal MAX
		scoreBuffer.setInt(0, Integer.MAX_VALUE);
		if(!kernel32.WriteProcessMemory(process, SCORE_ADDR, scoreBuffer, 4, null))
			throw new Exception("Could not write the score: error " + Integer.toString(Native.getLastError()));
	}
	public void stop() throws Exception{
		//closes the process handle
		kernel32.CloseHandle(process);
	}
	public int getExtraLives(){
		//checks how many lives the player has.
		int lives = 0;
		BufferedImage screen = robot.createScreenCapture(livesWindows);//gets red bar on the screen
		for(int i = 0; i < 9; i++){
			// Samples 9 points on row 7 at x = 7, 19, ..., 103 and counts those whose red channel
			// is above 125, so the result is 0 to 9.
			if(((screen.getRGB(7 + i * 12,7) >> 16) & 0xFF) > 125)lives++;//measure of red.
		}
		return lives;
	}
	public int getScore() throws Exception{
		//gets score using the process handle.
		kernel32.ReadProcessMemory(process, SCORE_ADDR, scoreBuffer, 4, null);
		return scoreBuffer.getInt(0);
	}
	public boolean isInStage(){
		//always reports being in a stage
		return true;
	}
	public BufferedImage getGameScreen(){
		//takes a screenshot of the game window
		return robot.createScreenCapture(innerGameWindow);
	}
	public File getGameExecutable() {
		return executable;
	}
}
