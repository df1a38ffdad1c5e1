package android.os;

/**
 * Stand-in, at compile time only, for the terminal's PowerManager: the vendor's firmware adds
 * these two calls to Android's. At run time under Robolectric android.os comes from android-all,
 * and stubs.TerminalRunner serves the two calls from stubs.TerminalPower.
 */
public class PowerManager {
	// ACC 關閉後是否自動關機
	public void setAccModeAutoPowerOff(boolean isOn) {
		throw new RuntimeException("Stub!");
	}

	// 關機
	public void powerDeviceOff() {
		throw new RuntimeException("Stub!");
	}
}
