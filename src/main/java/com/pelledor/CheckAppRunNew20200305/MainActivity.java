/*
 * Launcher activity that starts CheckService on a worker thread and finishes at once, leaving all
 * monitoring to the service.
 */
package com.pelledor.CheckAppRunNew20200305;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Thread mThread_Init = new Thread(runInit);
		mThread_Init.start();
	}//onCreate
	
	private Runnable runInit = new Runnable() {
		public void run() {
			// 宣告那個Service要做什麼事
			Intent intentLocalAutoStart = new Intent(MainActivity.this,CheckService.class);
			/*
			 * 執行Service 如果一直呼叫 只有第一次會產生一個新的Service由Oncreate產生，
			 * 其餘都只會叫用Service的 onStart()方法 作動
			 */
			Log.d("App", "Init Service");
			// finish runs as soon as startService returns, without waiting for the service to do
			// any work.
			startService(intentLocalAutoStart);
			// 工作完成 交給Service 結束Activity
			MainActivity.this.finish();
		}//run
	};//runInit
}//MainActivity
