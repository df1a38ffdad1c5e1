/*
 * Drives the app under Robolectric from launch through CheckService and checks what it does from
 * outside: the packages and processes it is shown, the phone flag broadcast to ServiceReceiver,
 * the calls that reach WebServiceStub and the power calls recorded in TerminalPower. setUp clears
 * TerminalPower and points strWebServiceUrl at a new server, which tearDown stops. Tests then poll
 * the server with awaitCalls or sleep for fixed spans before asserting.
 */
package com.pelledor.CheckAppRunNew20200305;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;

import java.net.ServerSocket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import stubs.TerminalPower;
import stubs.TerminalRunner;
import stubs.WebServiceStub;

/**
 * The app's jobs through its own classes. The service's waits are real, and its threads go on
 * after each test, so each test has its own web service stand-in.
 */
@RunWith(TerminalRunner.class)
public class CheckAppRunTest {
	/**
	 * OLD_VERSION is installed only in missingBmsIsRelaunchedAndReported, the one test that
	 * expects a power-off.
	 */
	static final String BMS = "com.bolyminnew.bms";
	static final String OLD_VERSION = "com.pelledor.CheckAppRunNew20190827";

	private Application app;
	private WebServiceStub webService;

	@Before
	public void setUp() throws Exception {
		// TerminalPower's flags are static and kept outside the sandbox, so without this reset one
		// test's power-off would carry into the next.
		TerminalPower.reset();
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system choose a free port, and the URL is rewritten to it so
		// GetWebService posts here.
		webService = new WebServiceStub(0);
		((GlobalVariable) app).strWebServiceUrl = "http://127.0.0.1:" + webService.port() + "/";
	}

	@After
	public void tearDown() {
		webService.stop();
	}

	/** Installs a package; with isLauncher it gets a launcher activity as well. */
	static void install(Context context, String strPackage, boolean isLauncher) {
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = strPackage;
		shadowOf(context.getPackageManager()).installPackage(packageInfo);
		if (isLauncher) {
			ResolveInfo resolveInfo = new ResolveInfo();
			resolveInfo.activityInfo = new ActivityInfo();
			resolveInfo.activityInfo.packageName = strPackage;
			resolveInfo.activityInfo.name = strPackage + ".MainActivity";
			shadowOf(context.getPackageManager()).addResolveInfoForIntent(
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(strPackage),
					resolveInfo);
		}
	}

	/** Launches MainActivity as the launcher does and returns the service intent that it sent. */
	static Intent launch(Application app) throws InterruptedException {
		// setup() takes the activity through create, start and resume as a launch does; the intent
		// is then polled for every 100 ms, up to 50 tries or about 5 s, and null is returned if
		// none was sent.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Intent intent = null;
		for (int i = 0; i < 50 && intent == null; i++) {
			Thread.sleep(100);
			intent = shadowOf(app).getNextStartedService();
		}
		assertTrue(controller.get().isFinishing());
		return intent;
	}

	/** Hands the service intent to CheckService as Android does. */
	static ServiceController<CheckService> startService(Intent intent) {
		// Flags 0 and start id 1 for the first start; missingBmsIsRelaunchedAndReported reuses the
		// controller with start id 2 for a second launch.
		return Robolectric.buildService(CheckService.class, intent).create().startCommand(0, 1);
	}

	private void setProcess(String strPackage, int iImportance) {
		// The whole process list is replaced by this one entry, so only strPackage is reported as
		// running, at iImportance.
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		info.processName = strPackage;
		info.importance = iImportance;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(info));
	}

	private void sendPhoneFlag(Intent intent) {
		// The explicit component sends the broadcast straight to ServiceReceiver, and idling the
		// main looper runs its onReceive before the caller reads the stored flag.
		app.sendBroadcast(intent.setComponent(new ComponentName(app, ServiceReceiver.class)));
		ShadowLooper.idleMainLooper();
	}

	private boolean storedPhoneFlag() {
		// A missing PHONE key reads as true, so phoneFlagIsStoredAndKeptWithoutExtras stores false
		// first; otherwise a broadcast that wrote nothing could still pass.
		return app.getSharedPreferences("DATA", Context.MODE_PRIVATE).getBoolean("PHONE", true);
	}

	/** Waits up to iSeconds for the stand-in to have answered iCount calls of strMethod. */
	private List<WebServiceStub.Call> awaitCalls(String strMethod, int iCount, int iSeconds) throws InterruptedException {
		// Checks every 100 ms for iSeconds * 10 tries, e.g. 15 s gives 150 tries; the list is
		// returned even when short, so the caller's size check reports the shortfall.
		for (int i = 0; i < iSeconds * 10 && webService.calls(strMethod).size() < iCount; i++) {
			Thread.sleep(100);
		}
		return webService.calls(strMethod);
	}

	/** The time was sent in UTC+8 and is about now. */
	private void assertUtc8Now(String strSent) throws ParseException {
		SimpleDateFormat sdfUtc8 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdfUtc8.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		// The text is read as UTC+8 and must lie within 10 s of now either way; a time written in
		// another zone is off by the zone difference and fails.
		assertTrue(strSent, Math.abs(sdfUtc8.parse(strSent).getTime() - System.currentTimeMillis()) < 10000);
	}

	private void assertBmsLaunched() {
		// Takes the next started activity from the shadow's queue, so each launch can be asserted
		// only once.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(BMS, started.getComponent().getPackageName());
		assertTrue(started.getBooleanExtra("run", false));
	}

	// 開啟後啟動 CheckService 並結束
	@Test
	public void launchStartsCheckServiceAndFinishes() throws Exception {
		Intent intent = launch(app);
		assertEquals(new ComponentName(app, CheckService.class), intent.getComponent());
	}

	// ACC 關閉後自動關機
	@Test
	public void serviceTurnsOnAccAutoPowerOff() throws Exception {
		startService(launch(app));
		assertTrue(TerminalPower.isAccAutoPowerOff);
	}

	// 舊版移除、重開 MDT、回報、心跳
	@Test
	public void missingBmsIsRelaunchedAndReported() throws Exception {
		install(app, OLD_VERSION, false);
		install(app, BMS, true);
		// With a device id set, the heartbeat must carry it, while the Restart and exception
		// reports are expected to carry -1.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("867530012345678");
		ServiceController<CheckService> service = startService(launch(app));
		// 再次開啟只叫用同一個 Service 的 onStart，不可多跑一組檢查與心跳
		service.withIntent(launch(app)).startCommand(0, 2);
		// Two seconds for the service to remove OLD_VERSION and power off before the flag is read.
		Thread.sleep(2000);
		assertTrue("pm exited 0, so the device powers off", TerminalPower.isPoweredOff);

		List<WebServiceStub.Call> restarts = awaitCalls("MDT_App.asmx/Restart", 1, 15);
		assertEquals(1, restarts.size());
		assertEquals("-1", restarts.get(0).params.get("IMEI"));
		assertUtc8Now(restarts.get(0).params.get("status_date"));
		List<WebServiceStub.Call> exceptions = awaitCalls("Record.asmx/RecordMDTException", 1, 5);
		assertEquals(" / Alive", exceptions.get(0).params.get("InputString"));
		assertEquals("-1", exceptions.get(0).params.get("BUS_NO"));
		assertBmsLaunched();

		List<WebServiceStub.Call> heartbeats = awaitCalls("MDT_App.asmx/Heartbeat", 1, 55);
		assertEquals(1, heartbeats.size());
		assertEquals("867530012345678", heartbeats.get(0).params.get("IMEI"));
		assertUtc8Now(heartbeats.get(0).params.get("status_date"));
		// 重開後等五分鐘才再檢查
		assertEquals(1, webService.calls("MDT_App.asmx/Restart").size());
	}

	// 背景中的 MDT 只在電話旗標為 false 時重開
	@Test
	public void backgroundBmsIsRelaunchedOnceThePhoneFlagIsOff() throws Exception {
		install(app, BMS, true);
		setProcess(BMS, ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		startService(launch(app));
		// Before the flag broadcast, 12 s must pass with no Restart reaching the server.
		Thread.sleep(12000);
		assertTrue(webService.calls("MDT_App.asmx/Restart").isEmpty());

		sendPhoneFlag(new Intent().putExtra("index", false));
		assertFalse(storedPhoneFlag());
		assertEquals(1, awaitCalls("MDT_App.asmx/Restart", 1, 15).size());
		List<WebServiceStub.Call> exceptions = awaitCalls("Record.asmx/RecordMDTException", 1, 5);
		assertEquals("IMPORTANCE_BACKGROUND", exceptions.get(0).params.get("InputString"));
		assertBmsLaunched();
	}

	// 沒有 extras 的廣播不改變旗標
	@Test
	public void phoneFlagIsStoredAndKeptWithoutExtras() {
		sendPhoneFlag(new Intent().putExtra("index", false));
		assertFalse(storedPhoneFlag());
		sendPhoneFlag(new Intent());
		assertFalse(storedPhoneFlag());
		sendPhoneFlag(new Intent().putExtra("index", true));
		assertTrue(storedPhoneFlag());
	}

	// Web Service 停機時每 13 秒重送，直到有回應
	@Test
	public void restartReportIsSentAgainUntilAnswered() throws Exception {
		webService.stop();
		int iPort;
		// With the server stopped, opening and closing a ServerSocket on port 0 yields a free port
		// with nothing listening, so the service's first Restart posts are refused and never
		// recorded.
		try (ServerSocket socket = new ServerSocket(0)) {
			iPort = socket.getLocalPort();
		}
		((GlobalVariable) app).strWebServiceUrl = "http://127.0.0.1:" + iPort + "/";
		install(app, BMS, true);
		startService(launch(app));
		Thread.sleep(14000);
		// After 14 s a server starts on that port; exactly one Restart must then be recorded,
		// since refused posts leave no record.
		webService = new WebServiceStub(iPort);
		assertEquals(1, awaitCalls("MDT_App.asmx/Restart", 1, 15).size());
	}

	// 沒有舊版就不移除也不關機；沒有 MDT 時檢查繼續
	@Test
	public void checkGoesOnWithoutBmsAndOldVersion() throws Exception {
		startService(launch(app));
		Thread.sleep(12000);
		assertFalse(TerminalPower.isPoweredOff);
		assertTrue(webService.calls("MDT_App.asmx/Restart").isEmpty());
		install(app, BMS, true);
		assertEquals(1, awaitCalls("MDT_App.asmx/Restart", 1, 15).size());
	}
}
