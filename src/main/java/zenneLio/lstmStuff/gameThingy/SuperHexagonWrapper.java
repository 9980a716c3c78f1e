package zenneLio.lstmStuff.gameThingy;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Psapi;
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
 * Wrapper for SuperHexagon; Uses JNA to read game data from memory.
 *
 */
public class SuperHexagonWrapper {
	
	static Kernel32 kernel32 = Native.loadLibrary("kernel32", Kernel32.class);
	static User32 user32 = Native.loadLibrary("user32", User32.class);
	public static int PROCESS_VM_READ = 0x0010;
	public static int PROCESS_VM_WRITE = 0x0020;
	/**
	 * Fixed absolute address of the 4-byte counter read by getCntr.
	 */
	public static Pointer CNTR_ADDR = new Pointer(0x280B568); 
	
	//screen region of the game window, cropped manually
	public static Rectangle gameWindow = new Rectangle(8, 31, 480, 480);
	
	//Variables to keep track of the game
	private File executable;
	private Robot robot;
	private IntByReference pid;
	private WinNT.HANDLE process;
	/**
	 * Holds exactly one 4-byte int from the game.
	 */
	private Memory cntrBuffer = new Memory(4);
	
	/**
	 * This stores the last counter value read from memory, to see if the game's still running.
	 */
	private int lastCntrVal = 0;
	
	public SuperHexagonWrapper(File gameExecutable) {
		executable = gameExecutable;
	}
	
	//Saving this here for future reference
	public static void main(String[] args) {
		try {
			SuperHexagonWrapper wrapper = new SuperHexagonWrapper(new File("./AI.bat.lnk"));
			wrapper.start();
			
			// Only the first 64 modules are examined; unused slots stay null and are skipped. The
			// size is given in bytes.
			WinDef.HMODULE[] hModules = new WinDef.HMODULE[64];
			boolean b = Psapi.INSTANCE.EnumProcessModules(wrapper.process, hModules, hModules.length * Native.POINTER_SIZE, new IntByReference());
			if (!b) System.err.println(Native.getLastError());
			
			long base = 0;
			for (WinDef.HMODULE m : hModules) {
				if (m == null) continue;
			
			    byte[] exePathname = new byte[1024];
			    Psapi.INSTANCE.GetModuleFileNameExA( wrapper.process, m, exePathname, 1024 );
			    String s = new String( exePathname ).trim();
			    if (s.endsWith("ntdll.dll"))
			    {
			    	Psapi.MODULEINFO info = new Psapi.MODULEINFO();
			    	Psapi.INSTANCE.GetModuleInformation(wrapper.process, m, info, info.size());
			    	base = Pointer.nativeValue(info.lpBaseOfDll);
			    	break;
			    }
			    else
			    {
			    	System.err.println(s);
			    }
			}
			Pointer p = new Pointer(base + 0x117B04);
			System.err.println(Long.toHexString(Pointer.nativeValue(p)));
			
			//test memory access
			while(true) {
				// Debug loop: prints the value once a second until the process is killed.
				kernel32.ReadProcessMemory(wrapper.process, p, wrapper.cntrBuffer, 4, null);
				int i = wrapper.cntrBuffer.getInt(0);
				System.out.println(i);
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
	}
	
	/**
	 * Opens game, sets it up, and fills out variables
	 * @throws Exception
	 */
	public void start() throws Exception {
		//open game
		Desktop.getDesktop().open(executable);
		// Gives the window time to appear; FindWindow needs the exact title below.
		Thread.sleep(3500);
		
		pid = new IntByReference(0);
		WinDef.HWND window = User32.INSTANCE.FindWindow(null, "Open Hexagon 1.92 - by vittorio romeo");
		user32.GetWindowThreadProcessId(window, pid);
		process = kernel32.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION | PROCESS_VM_READ, true, pid.getValue());
		// gameWindow assumes the window at the screen origin; 496 = 8 + 480 + 8 and 519 = 31 + 480
		// + 8 keep the 480x480 capture inside.
		user32.MoveWindow(window, 0, 0, 496, 519, true);
		user32.SetForegroundWindow(window);
		
		robot = new Robot();

		//ensure process was opened
		System.out.println("[DEBUG] Process ID of game is " + Integer.toString(pid.getValue()));
		// pid stays 0 when no window matched the title.
		if(pid.getValue() == 0)
			throw new Exception("Game didn't start!");
		
		//reset some necessary variables
		reset();
	}
	
	public void reset() {
		lastCntrVal = getCntr();
	}
	
	/**
	 * Stops the game
	 * @throws Exception
	 */
	public void stop() throws Exception {
		// Only closes the process handle; closeGame sends Alt+F4 to quit.
		kernel32.CloseHandle(process);
	}
	
	/**
	 * Reads the game's counter from memory
	 * @return Current counter value
	 */
	private int getCntr() {
		kernel32.ReadProcessMemory(process, CNTR_ADDR, cntrBuffer, 4, null);
		return cntrBuffer.getInt(0);
	}
	
	/**
	 * Used to check if the game is still running
	 * @return Is the game running?
	 */
	public boolean isInStage() {
		// Running means the counter still equals the value from the last reset; any change counts
		// as the stage ending.
		if(getCntr() == lastCntrVal)
			return true;
		return false;
	}
	
	/**
	 * Gets a screenshot of the game in its current state
	 * @return BufferedImage of game's current state
	 */
	public BufferedImage getGameScreen() {
		return robot.createScreenCapture(gameWindow);
	}
	
	/**
	 * The path of the game's executable (as a shell link)
	 * @return executable
	 */
	public File getGameExecutable() {
		return executable;
	}
}
