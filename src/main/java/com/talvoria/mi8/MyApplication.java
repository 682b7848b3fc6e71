/*
 * Sets up process-wide services when the application starts. onCreate stores the application
 * context, starts the crash handler and Fresco, and runs a background thread that initializes
 * NGPush once a storage permission is granted or after six waits. A lifecycle callback counts
 * started activities and tells NGPush onResume when the first one starts and onPause when the last
 * one stops. onTerminate tells NGPush to destroy.
 */
package com.talvoria.mi8;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.talvoria.mi8.handler.CrashHandler;
import com.talvoria.mi8.push.NGPush;

public class MyApplication extends Application{
    /**
     * Static, so waits counted once for the whole process.
     */
    private static int times;
	/**
	 * Number of started, not yet stopped activities; zero means the app is in the background.
	 */
	public int count = 0;
	/**
	 * Null until onCreate runs, so getAppContext returns null before that.
	 */
	private static Context mContext;

   @Override  
	public void onCreate() {
		super.onCreate();
		mContext=getApplicationContext();
		// 注册crashHandler
		CrashHandler.getInstance().init(mContext);
		// The Runnable needs the application itself, since this refers to the Runnable inside it.
		MyApplication thisContext=this;
		Thread thread =  new Thread(new Runnable() {
			@Override
			public void run() {
				// Waits for a storage permission, retrying at most six times every 20 s, then starts push.
	        	while(!(ContextCompat.checkSelfPermission(thisContext, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
	                    || ContextCompat.checkSelfPermission(thisContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)){
	        		// After six 20 s waits, about two minutes, push starts without the permission.
	        		if(times<6){
	        			try {
							// Counted before sleeping, so an interrupted sleep still uses up a
							// try.
							times++;
	        				Thread.sleep(20*1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	        			continue;
	        		}
	        		NGPush.getInstance().init(thisContext);
	        		return;
	        	}
	        	NGPush.getInstance().init(thisContext);
	        	return;
			}
		});
		thread.start();
		// Runs on the main thread without waiting for the push thread.
		Fresco.initialize(mContext);
		this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

			@Override
			public void onActivityStopped(Activity arg0) {
				Log.v("AppLifecycle", arg0+"onActivityStopped");
				count--;
				if (count == 0) {
					Log.v("AppLifecycle", ">>>>>>>>>>>>>>>>>>>切到后台  lifecycle");
					NGPush.getInstance().onPause(MyApplication.this);
				}
			}

			@Override
			public void onActivityStarted(Activity arg0) {
				Log.v("AppLifecycle", arg0+"onActivityStarted");
				// Checked before incrementing, so only the first started activity triggers
				// onResume.
				if (count == 0) {
					Log.v("AppLifecycle", ">>>>>>>>>>>>>>>>>>>切到前台  lifecycle");
					NGPush.getInstance().onResume(MyApplication.this);
				}
				count++;
			}

			@Override
			public void onActivitySaveInstanceState(Activity arg0, Bundle arg1) {
				Log.v("AppLifecycle", arg0+"onActivitySaveInstanceState");
			}

			@Override
			public void onActivityResumed(Activity arg0) {
				Log.v("AppLifecycle", arg0+"onActivityResumed");
			}

			@Override
			public void onActivityPaused(Activity arg0) {
				Log.v("AppLifecycle", arg0+"onActivityPaused");
			}

			@Override
			public void onActivityDestroyed(Activity arg0) {
				Log.v("AppLifecycle", arg0+"onActivityDestroyed");
			}

			@Override
			public void onActivityCreated(Activity arg0, Bundle arg1) {
				Log.v("AppLifecycle", arg0+"onActivityCreated");
			}

		});
	}
	
   @Override  
	public void onTerminate() {  
	   Log.d("application", "onTerminate");
	   // 程序终止的时候执行  
	   super.onTerminate();  
	   // Push is destroyed after the superclass call.
	   NGPush.getInstance().destroy(this);
	}

	public static Context getAppContext() {
		return mContext;
	}

}
