package com.syvivo.expense.ui;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.List;

/**
 * Entry point. It starts SplashActivity only on a first launch and always finishes itself, so it
 * never stays in the stack.
 */
public class StarterActivity extends BaseActivity {

	/**
	 * True when no task has a base activity from this package, or when the first such task holds
	 * one activity (this one). Otherwise the app is being resumed and the splash is skipped.
	 */
	public boolean needStartApp() {
		boolean result = true;

		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasksInfo = am
				.getRunningTasks(1024);
		if (!tasksInfo.isEmpty()) {
			String ourAppPackageName = getPackageName();
			int size = tasksInfo.size();
			for (int i = 0; i < size; i++) {
				ActivityManager.RunningTaskInfo taskInfo = tasksInfo.get(i);

				String packageName = taskInfo.baseActivity
						.getPackageName();
				if (ourAppPackageName.equals(packageName)) {
					// Our app already exists in the stack (so do not start
					// SplashActivity if our app was stopped and restored), but
					// we need to start our app if the stack contains only
					// StarterActivity
					// (because in this case we are in the first start)!
					if (taskInfo.numActivities == 1)
						result = true;
					else
						result = false;
					break;
				}
			}
		}
		return result;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(needStartApp()) {
			Intent l_intent = new Intent(this, com.syvivo.expense.ui.SplashActivity.class);
		
			startActivity(l_intent);
		}
		
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		log("onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

}
