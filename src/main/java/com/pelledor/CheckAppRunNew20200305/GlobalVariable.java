/*
 * Application-wide state with two helpers: a wait that ends early on interrupt, and a form-encoded
 * POST to the web service that gives back the reply as text, or null on any failure.
 */
package com.pelledor.CheckAppRunNew20200305;

import android.app.Application;
import android.os.PowerManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * The app's Application: what CheckService shares, its waits and its web service calls.
 */
public class GlobalVariable extends Application {
	// Web Service 位址（設定）
	public String strWebServiceUrl = "http://127.0.0.1:8080/";
	// 電源變數
	public PowerManager mpm;
	// 電話是否使用中
	public boolean isPhoneOn = false;

	// 等待毫秒數，被中斷就結束等待
	public void Sleep(int iMillis) {
		try {
			Thread.sleep(iMillis);
		} catch (InterruptedException err) {
			Log.d("App", "Sleep err:" + err);
		}
	}

	/**
	 * Posts params form-encoded to strWebServiceUrl + strMethod. Returns the reply's text, or null
	 * when the call fails or the status is not 200.
	 */
	public String GetWebService(String strMethod, List<NameValuePair> params) {
		try {
			// 組合表單
			StringBuilder strBody = new StringBuilder();
			for (NameValuePair param : params) {
				// Pairs are URL-encoded in UTF-8 and joined with &, so name InputString with value
				// " / Alive" becomes InputString=+%2F+Alive; a null value throws, which the catch
				// turns into null.
				if (strBody.length() > 0) {
					strBody.append('&');
				}
				strBody.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			// strWebServiceUrl must end in / because the method path, e.g. MDT_App.asmx/Restart,
			// is appended as is.
			HttpURLConnection conn = (HttpURLConnection) new URL(strWebServiceUrl + strMethod).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(strBody.toString().getBytes("UTF-8"));
			out.close();
			// Sends the request; any status but 200, such as 404 or 500, gives null without
			// reading the body.
			int iStatus = conn.getResponseCode();
			if (iStatus != 200) {
				Log.d("App", strMethod + " status:" + iStatus);
				return null;
			}
			// 讀取回傳資料
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// All bytes are gathered before decoding, so a UTF-8 character split across two 1 KB
			// reads stays intact.
			for (int iRead; (iRead = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, iRead);
			}
			in.close();
			return bytes.toString("UTF-8");
		} catch (Exception err) {
			Log.d("App", strMethod + " err:" + err);
			return null;
		}
	}
}
