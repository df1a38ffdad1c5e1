/*
 * Handles a broadcast by saving its boolean "index" extra under the key PHONE in the private
 * "DATA" preferences file, and an intent with no extras leaves the stored value unchanged.
 */
package com.pelledor.CheckAppRunNew20200305;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

public class ServiceReceiver extends BroadcastReceiver {
	private SharedPreferences settings;
	private static final String data="DATA";
	private static final String phoneField="PHONE";
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("App","onReceive");
		Bundle bundle=intent.getExtras();
		if (bundle!=null) {
			// Store the phone state sent in the "index" extra
			settings=context.getSharedPreferences(data, Context.MODE_PRIVATE);
			Log.d("App","isPhoneOn:"+bundle.getBoolean("index"));
			// A bundle without "index" stores false, and commit() writes synchronously before
			// onReceive returns.
			settings.edit().putBoolean(phoneField, bundle.getBoolean("index")).commit();
		}
	}

}
