package com.pelledor.CheckAppRunNew20200305;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.TerminalRunner;
import stubs.WebServiceStub;

/**
 * The start: does the host's part and runs the app for -Drun.seconds, printing its log and each
 * call that the web service stand-in answered.
 * mvn -B test -Dtest=AppRun -Drun.seconds=75 [-Dimei=...]
 */
@RunWith(TerminalRunner.class)
public class AppRun {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		WebServiceStub webService = new WebServiceStub(new URL(((GlobalVariable) app).strWebServiceUrl).getPort());
		// 終端機上有 MDT 與 IMEI
		CheckAppRunTest.install(app, CheckAppRunTest.BMS, true);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId(System.getProperty("imei", "867530012345678"));
		CheckAppRunTest.startService(CheckAppRunTest.launch(app));
		Thread.sleep(Integer.getInteger("run.seconds", 75) * 1000L);
		webService.stop();
	}
}
