/*
 * Starts the Checker service on every broadcast it receives, like the alarm-manager receiver, and
 * ignores the intent's contents.
 */
package com.dorteno.Alarma.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorteno.Alarma.Checker;

public class MyDateChangedBroadcastReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, Checker.class));		
	}

}
