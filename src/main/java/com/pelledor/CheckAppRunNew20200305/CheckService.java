/*
 * Runs a watchdog service: each start spawns three loops that read the device identifier, keep a
 * monitored package running and send a heartbeat. The check loop asks the ActivityManager whether
 * the monitored process is running and records its importance in a shared field. If the process is
 * absent, it relaunches it. If the phone setting is off, no call is active and the process sits at
 * background or service importance, it relaunches it as well. Each relaunch spawns sender threads
 * that report to web service endpoints through the application-wide GlobalVariable. Every sender
 * reads the identifier field the IMEI thread fills in, so reports made before that read carry
 * "-1". The loops stop once onDestroy sets isRunning to false.
 */
package com.pelledor.CheckAppRunNew20200305;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CheckService extends Service {
	/**
	 * Name of the SharedPreferences file read on each check cycle; its PHONE key is copied into
	 * globalVariable.isPhoneOn.
	 */
	private static final String data = "DATA";
	private static final String phoneField = "PHONE";
	public Context context;
	/**
	 * Each sender thread writes its own date field, but a second thread of the same kind writes
	 * the same field.
	 */
	private Date dtStatus, dtRestart, dtImportance, dtImportance_Alive;
	private GlobalVariable globalVariable;
	private SharedPreferences settings;
	private Thread mThread_SendStatus, mThread_SendRestart,
			mThread_SendImportance, mThread_SendImportance_Alive;
	/**
	 * Loop condition of the check and status loops, and the guard that keeps repeated onStart
	 * calls from spawning the loops again.
	 */
	private boolean isRunning = false;
	/**
	 * iUnInstallResult starts at 1 so that a failed or interrupted waitFor leaves a nonzero result
	 * and the device is not powered off.
	 */
	private int ToZero = 0, iUnInstallResult = 1;
	/**
	 * strIMEI stays "-1" until getDeviceId succeeds. strImportance keeps its last label whenever a
	 * scan finds no match or an importance outside the mapped constants.
	 */
	private String strDateStatus, strDateRestart, strDateImportance, strDateImportance_Alive, strIMEI = "-1",
			strImportance = "", strImportance_Phone = "";
	private SimpleDateFormat sdfStatus, sdfRestart, sdfImportance, sdfImportance_Alive;
	/**
	 * Set after a relaunch so the next wait of the check loop is five minutes instead of ten
	 * seconds; cleared after that wait.
	 */
	private boolean isRestart = false;
	private TelephonyManager tM;
	/**
	 * Stays null when exec of the uninstall command throws, which skips the wait and power-off
	 * step.
	 */
	private Process unInstallProcess;

	/**
	 * Returns null, so the service can only be started, not bound.
	 */
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Only the first call starts the three threads; a repeated start only sets ACC power-off again.
	 */
	public void onStart(Intent intent, int start_id) {
		super.onStart(intent, start_id);
		Log.d("App", "onStart");
		// The application object must be the GlobalVariable subclass; otherwise this cast throws
		// and no loop starts.
		globalVariable = (GlobalVariable) getApplicationContext();
		context = getApplicationContext();
		tM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// 宣告電源變數
		globalVariable.mpm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// 設置 ACC關閉後自動關機
		globalVariable.mpm.setAccModeAutoPowerOff(true);
		// 已在執行，不再開新的執行緒
		if (isRunning) {
			return;
		}
		isRunning = true;
		Thread mThread_GetIMEI = new Thread(runGetIMEI);
		mThread_GetIMEI.start();
		Thread mThread_Check = new Thread(runCheck);
		mThread_Check.start();
		Thread mThread_StatusTimer = new Thread(runStatusTimer);
		mThread_StatusTimer.start();
	}// onStart

	// Service 結束時讓各迴圈停下
	public void onDestroy() {
		isRunning = false;
		super.onDestroy();
	}

	/**
	 * Runs once per service instance: it tries to open two GPIO value files, removes the other
	 * package if present, then waits 30 seconds and reads the identifier.
	 */
	private Runnable runGetIMEI = new Runnable() {
		public void run() {
			// 開啟 gpio38, gpio140 權限
			try {
				Runtime.getRuntime().exec("chmod 666 /sys/class/gpio/gpio38/value");
				Runtime.getRuntime().exec("chmod 666 /sys/class/gpio/gpio140/value");
			} catch (Exception err) {
				Log.d("dev", "err:" + err);
			}
			if (isAppExist()) {
				try {
					unInstallProcess = Runtime.getRuntime().exec("pm uninstall com.pelledor.CheckAppRunNew20190827");
				} catch (Exception err) {
					Log.d("dev", "uninstall err:" + err);
				}

				if (unInstallProcess != null) {
					try {
						// Blocks this thread until pm exits; an exit status of 0 means the
						// uninstall succeeded.
						iUnInstallResult = unInstallProcess.waitFor();
					} catch (Exception err) {
						Log.d("dev", "uninstall err1:" + err);
					}
					Log.d("dev", "iUnInstallResult:" + iUnInstallResult);
					if (iUnInstallResult == 0) {
						// Reached only after a successful uninstall, so a device without the
						// package goes on to read the identifier.
						globalVariable.mpm.powerDeviceOff();
					}
				}

			}
			globalVariable.Sleep(30000);
			// 取得 IMEI
			Log.d("App", "Get IMEI");
			try {
				// Any exception, such as a missing phone permission, is swallowed and strIMEI
				// keeps "-1".
				strIMEI = tM.getDeviceId();
			} catch (Exception err) {
			}
			Log.d("App", "strIMEI:" + strIMEI);
		}// run
	};// runGetIMEI

	/**
	 * Scans the running processes for an exact process-name match. On the first match it maps the
	 * importance to a label in strImportance and returns true; for example, IMPORTANCE_SERVICE
	 * yields "IMPORTANCE_SERVICE". With no match it returns false and leaves strImportance
	 * unchanged.
	 */
	private boolean isAppAlive(Context context, String packageName) {
		/*
		 * IMPORTANCE_FOREGROUND = 100 IMPORTANCE_VISIBLE = 200 IMPORTANCE_EMPTY
		 * = 500 IMPORTANCE_BACKGROUND = 400 IMPORTANCE_SERVICE = 300
		 * IMPORTANCE_PERCEPTIBLE = 130
		 */
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
		for (int i = 0; i < processInfos.size(); i++) {
			Log.d("App", "processName:" + processInfos.get(i).processName);
			if (processInfos.get(i).processName.equals(packageName)) {
				if (processInfos.get(i).importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					strImportance = "IMPORTANCE_FOREGROUND";
				} else if (processInfos.get(i).importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
					strImportance = "IMPORTANCE_VISIBLE";
				} else if (processInfos.get(i).importance == RunningAppProcessInfo.IMPORTANCE_EMPTY) {
					strImportance = "IMPORTANCE_EMPTY";
				} else if (processInfos.get(i).importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
					strImportance = "IMPORTANCE_BACKGROUND";
				} else if (processInfos.get(i).importance == RunningAppProcessInfo.IMPORTANCE_SERVICE) {
					strImportance = "IMPORTANCE_SERVICE";
				} else if (processInfos.get(i).importance == RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE_PRE_26) {
					strImportance = "IMPORTANCE_PERCEPTIBLE";
				}
				Log.d("App", "strImportance:" + strImportance);
				return true;
			}// if
		}// end for
		return false;
	}// end isAppAlive

	/**
	 * getPackageInfo throws when the package is not installed; the catch turns that into false.
	 */
	private boolean isAppExist() {
		PackageInfo packageInfo;
		try {
			packageInfo = getPackageManager().getPackageInfo("com.pelledor.CheckAppRunNew20190827",0);
		} catch (Exception err) {
			packageInfo = null;
			Log.d("dev", "偵測APP err:" + err);
		}
		return packageInfo != null;
	}

	/**
	 * Same scan as isAppAlive, but the label goes into strImportance_Phone, so strImportance is
	 * left untouched.
	 */
	private boolean isAppAlive_Phone(Context context, String packageName) {
		/*
		 * IMPORTANCE_FOREGROUND = 100 IMPORTANCE_VISIBLE = 200 IMPORTANCE_EMPTY
		 * = 500 IMPORTANCE_BACKGROUND = 400 IMPORTANCE_SERVICE = 300
		 * IMPORTANCE_PERCEPTIBLE = 130
		 */
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
		for (int i = 0; i < processInfos.size(); i++) {
			Log.d("App", "processNamePhone:" + processInfos.get(i).processName);
			if (processInfos.get(i).processName.equals(packageName)) {
				if (processInfos.get(i).importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					strImportance_Phone = "IMPORTANCE_FOREGROUND";
				} else if (processInfos.get(i).importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
					strImportance_Phone = "IMPORTANCE_VISIBLE";
				} else if (processInfos.get(i).importance == RunningAppProcessInfo.IMPORTANCE_EMPTY) {
					strImportance_Phone = "IMPORTANCE_EMPTY";
				} else if (processInfos.get(i).importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
					strImportance_Phone = "IMPORTANCE_BACKGROUND";
				} else if (processInfos.get(i).importance == RunningAppProcessInfo.IMPORTANCE_SERVICE) {
					strImportance_Phone = "IMPORTANCE_SERVICE";
				} else if (processInfos.get(i).importance == RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE_PRE_26) {
					strImportance_Phone = "IMPORTANCE_PERCEPTIBLE";
				}
				Log.d("App", "strImportance_Phone:" + strImportance_Phone);
				return true;
			}// if
		}// end for
		return false;
	}// end isAppAlive_Phone

	/**
	 * Starts after 10 seconds. Each cycle either relaunches the monitored package or checks
	 * whether it has fallen to the background, then waits 10 seconds, or 5 minutes after a
	 * relaunch.
	 */
	private Runnable runCheck = new Runnable() {
		public void run() {
			// 等待 10秒後開始檢查
			globalVariable.Sleep(10000);
			while (isRunning) {
				try {
					Log.d("App", "Check App is Run");
					// This log call runs its own scan; the branch below scans again, and that
					// second result sets strImportance for the senders.
					Log.d("App",
							"App是否運行中:"
									+ isAppAlive(context, "com.bolyminnew.bms"));
					if (!isAppAlive(context, "com.bolyminnew.bms")) {
						// 開啟 MDT
						// Returns null for a package without a launch entry. The exception from
						// putExtras then lands in the catch below and the loop continues.
						Intent mIntent = getPackageManager().getLaunchIntentForPackage("com.bolyminnew.bms");
						Bundle mbundle = new Bundle();
						mbundle.putBoolean("run", true);
						mIntent.putExtras(mbundle);
						startActivity(mIntent);
						// 傳送重開機訊息
						mThread_SendRestart = new Thread(runSendRestart);
						mThread_SendRestart.start();
						// 傳送背景重開
						mThread_SendImportance_Alive = new Thread(runSendImportance_Alive);
						mThread_SendImportance_Alive.start();
						if (!isRestart) {
							isRestart = true;
						}
					} else {
						// This local shadows the tM field; both come from the same system service.
						TelephonyManager tM = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						Log.d("App", "CallState:" + tM.getCallState());
						// 是否持續來顯示
						settings = getSharedPreferences(data, Context.MODE_PRIVATE);
						// Preferences are reread every cycle, so a change applies on the next
						// pass. A missing key gives true, which keeps the background-relaunch
						// branch below off.
						globalVariable.isPhoneOn = settings.getBoolean(phoneField, true);
						// 電話沒有在使用
						if (!globalVariable.isPhoneOn && tM.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
								// 有在背景運行，且沒有可見物件
								if (strImportance.equals("IMPORTANCE_BACKGROUND")| strImportance.equals("IMPORTANCE_SERVICE")) {
									// 開啟 MDT
									Intent mIntent = getPackageManager()
											.getLaunchIntentForPackage(
													"com.bolyminnew.bms");
									Bundle mbundle = new Bundle();
									mbundle.putBoolean("run", true);
									mIntent.putExtras(mbundle);
									startActivity(mIntent);
									// 傳送重開機訊息
									mThread_SendRestart = new Thread(
											runSendRestart);
									mThread_SendRestart.start();
									// 傳送背景重開
									mThread_SendImportance = new Thread(
											runSendImportance);
									// Sends strImportance as is. That label came from the scan
									// that found the process at BACKGROUND or SERVICE importance.
									mThread_SendImportance.start();
									if (!isRestart) {
										isRestart = true;
									}
								}
						}//if
					}//if
				} catch (Exception err) {
					Log.d("App", "Check App is Run error:" + err);
				}

				if (!isRestart) {
					// 10秒檢查一次
					globalVariable.Sleep(10000);
				} else {
					// 間隔五分鐘
					globalVariable.Sleep(300000);
					// Cleared only after the five-minute wait. For example, a relaunch at time t
					// is followed by the next check near t plus 5 minutes, then checks resume
					// every 10 seconds.
					if (isRestart) {
						isRestart = false;
					}
				}// if
			}// while
		}// run
	};// runCheck

	/**
	 * Sends the first heartbeat after 60 seconds, then starts a new sender every 60 seconds
	 * without waiting for the previous one to finish.
	 */
	private Runnable runStatusTimer = new Runnable() {
		public void run() {
			// 等待 1分鐘後開始回傳
			globalVariable.Sleep(60000);
			while (isRunning) {
				mThread_SendStatus = new Thread(runSendStatus);
				mThread_SendStatus.start();
				// 間隔一分鐘
				globalVariable.Sleep(60000);
			}// while
		}// run
	};// runStatusTimer

	/**
	 * A single heartbeat call with no retry; a failed call is simply replaced by the next minute's
	 * heartbeat.
	 */
	private Runnable runSendStatus = new Runnable() {
		public void run() {
			Log.d("App", "Send Status");
			// 取得時間
			sdfStatus = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The fixed GMT+08:00 zone makes the timestamp independent of the device's zone
			// setting.
			sdfStatus.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
			dtStatus = new Date();
			strDateStatus = sdfStatus.format(dtStatus.getTime());
			// 宣告集合
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// 填入欲連結的欄位及其資料
			params.add(new BasicNameValuePair("IMEI", strIMEI));
			params.add(new BasicNameValuePair("status_date", strDateStatus));
			// 叫用 WebService
			globalVariable.GetWebService("MDT_App.asmx/Heartbeat", params);
		}// run
	};// runSendStatus

	/**
	 * Formats the timestamp once, so every retry sends the original time. It retries until
	 * GetWebService returns non-null and sleeps 13 seconds after each call, including the
	 * successful one.
	 */
	private Runnable runSendRestart = new Runnable() {
		public void run() {
			Log.d("App", "Send Restart");
			// 取得時間
			sdfRestart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdfRestart.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
			dtRestart = new Date();
			strDateRestart = sdfRestart.format(dtRestart.getTime());
			// 宣告集合
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// 填入欲連結的欄位及其資料
			params.add(new BasicNameValuePair("IMEI", strIMEI));
			params.add(new BasicNameValuePair("status_date", strDateRestart));
			// 叫用 WebService，直到取回資料為止
			String strXML = null;
			while (strXML == null) {
				strXML = globalVariable.GetWebService("MDT_App.asmx/Restart", params);
				globalVariable.Sleep(13000);
			}// while
		}// run
	};// runSendRestart

	private Runnable runSendImportance = new Runnable() {
		public void run() {
			Log.d("App", "Send Importance");
			// 取得時間
			sdfImportance = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdfImportance.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
			dtImportance = new Date();
			strDateImportance = sdfImportance.format(dtImportance.getTime());
			// 宣告集合
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// 填入欲連結的欄位及其資料
			params.add(new BasicNameValuePair("BUS_NO", strIMEI));
			// BUS_NO carries the device identifier read by runGetIMEI.
			params.add(new BasicNameValuePair("RequestTime", strDateImportance));
			params.add(new BasicNameValuePair("InputString", strImportance));

			// 叫用 WebService，直到取回資料為止
			String strXML = null;
			while (strXML == null) {
				strXML = globalVariable.GetWebService(
						"Record.asmx/RecordMDTException", params);
				globalVariable.Sleep(13222);
			}
		}// run
	};// runSendImportance

	/**
	 * Runs when the process was not found, so that scan left strImportance unchanged. The label
	 * sent is therefore from an earlier match, or just " / Alive" if no scan ever matched.
	 */
	private Runnable runSendImportance_Alive = new Runnable() {
		public void run() {
			Log.d("App", "Send Importance1");
			// 取得時間
			sdfImportance_Alive = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdfImportance_Alive.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
			dtImportance_Alive = new Date();
			strDateImportance_Alive = sdfImportance_Alive
					.format(dtImportance_Alive.getTime());
			// 宣告集合
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// 填入欲連結的欄位及其資料
			params.add(new BasicNameValuePair("BUS_NO", strIMEI));
			params.add(new BasicNameValuePair("RequestTime",
					strDateImportance_Alive));
			params.add(new BasicNameValuePair("InputString", strImportance
					+ " / Alive"));

			// 叫用 WebService，直到取回資料為止
			String strXML = null;
			while (strXML == null) {
				strXML = globalVariable.GetWebService(
						"Record.asmx/RecordMDTException", params);
				globalVariable.Sleep(13222);
			}
		}// run
	};// runSendImportance_Alive

}// CheckService
