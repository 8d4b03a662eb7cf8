/*
 * Starts the Checker service on every broadcast this receiver gets; the intent's action and extras
 * are never read.
 */
package com.dorteno.Alarma.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorteno.Alarma.Checker;

/*
 * Receiver del AlarmManager
 */
public class AlarmManagerBroadcastReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	context.startService(new Intent(context, Checker.class));
    }
}
