package stubs;

/**
 * Stand-in for the terminal's power hardware: keeps what the app told the vendor's two
 * PowerManager calls, and prints it. TerminalRunner routes those calls here and keeps this class
 * out of the sandbox, so tests read the same state.
 */
public class TerminalPower {
	public static volatile boolean isAccAutoPowerOff = false;
	public static volatile boolean isPoweredOff = false;

	public static void setAccModeAutoPowerOff(Object powerManager, boolean isOn) {
		isAccAutoPowerOff = isOn;
		System.out.println("[device] ACC auto power-off: " + isOn);
	}

	public static void powerDeviceOff(Object powerManager) {
		isPoweredOff = true;
		System.out.println("[device] powered off");
	}

	// 每個測試從開機狀態開始
	public static void reset() {
		isAccAutoPowerOff = false;
		isPoweredOff = false;
	}
}
