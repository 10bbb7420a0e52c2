/*
 * Broadcast receiver that builds a command line from intent extras and either passes it to native
 * startCmd or launches the app's main activity. It acts only when Utils.hasDeveloperAsset(context)
 * is true. The START_TEMPLATE action assembles the line from templatepath and debugUrl, and
 * START_CMD takes the cmd extra as is. sCmdLine keeps the command whenever it is not run here.
 */
package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;

public class Starter extends BroadcastReceiver {

	public static String sCmdLine;
	
	public static native void startCmd(String cmdLine);
	
	@Override
	public void onReceive(Context context, Intent intent) {

		Utils.logQuietly(this + ".onReceive( " + context + ", " + intent + " )");
		Utils.logQuietly("context.getPackageName() = " + context.getPackageName());
		if (!Utils.hasDeveloperAsset(context))
			return;

		String action = intent.getAction();

		Utils.logQuietly("intent.getAction() = " + action);
		Utils.logQuietly("App.sActivity = " + App.sActivity);
		// Cleared on every broadcast, so any other action leaves it null and nothing runs.
		sCmdLine = null;

		if (action.equals("com.e1c.mobile.START_TEMPLATE")) {
			String templatePath = intent.getStringExtra("templatepath");
			String debugUrl = intent.getStringExtra("debugUrl");
			Utils.logQuietly("templatePath = " + templatePath);
			Utils.logQuietly("debugUrl = " + debugUrl);

			// Предварительное обращение к файлу шаблона (чтение одного байта)
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
				if (templatePath != null) {
					try {
						File file = new File(templatePath);
						if (file.exists()) {
							FileInputStream fileInputStream = new FileInputStream(file);
							fileInputStream.read();
							fileInputStream.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			String cmdLine = "";
			if (templatePath != null)
				cmdLine = "/Ufile:/" + "/" + templatePath;

			// The URL follows /DEBUGGERURL with no separator, and without a template path the line
			// begins with a space.
			if (debugUrl != null)
				cmdLine += " /DEBUGGERURL" + debugUrl;
			sCmdLine = cmdLine;
		} else if (action.equals("com.e1c.mobile.START_CMD")) {
			sCmdLine = intent.getStringExtra("cmd");
			Utils.logQuietly("sCmdLine = " + sCmdLine);
		}

		if (sCmdLine != null) {
			App activity = App.sActivity;
			if (activity != null) {
				// If the activity exists but its contentView is still null, the command is not run
				// and sCmdLine stays set.
				if (activity.contentView != null) {
					startCmd(sCmdLine);
					sCmdLine = null;
				}
			} else {
				// With no activity running, the launch intent needs FLAG_ACTIVITY_NEW_TASK because
				// it is started from a receiver context; sCmdLine is left set.
				PackageManager pm = context.getPackageManager();
				intent = pm.getLaunchIntentForPackage(context.getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
			
			// For an ordered broadcast, this sets result code 12345 and stops delivery to later
			// receivers.
			if (isOrderedBroadcast()) {
				setResultCode(12345);
				abortBroadcast();
			}
		}
	}
}
