/*
 * Runs the alarm check each time the service is started. It reads the nearest active alarm from
 * the database. If that alarm is due, it wakes the screen and opens MainActivity. If not, it asks
 * AlarmManager for a wake-up broadcast to AlarmManagerBroadcastReceiver shortly before the alarm.
 * The database adapter lives only for the length of one start.
 */
package com.dorteno.Alarma;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;

import com.dorteno.Alarma.AlarmSetup.Alarm;
import com.dorteno.Alarma.BroadcastReceivers.AlarmManagerBroadcastReceiver;
import com.dorteno.Alarma.DAO.DBAdapter;
import com.dorteno.Alarma.Utils.Constants;
import com.dorteno.Alarma.Utils.TimeUtils;
import com.dorteno.Alarma.Utils.UtilFunctions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Checker extends Service{
	
	/**
	 * Created at the start of each onStart and set back to null when that start ends, so every
	 * check opens a new adapter.
	 */
	private DBAdapter dba=null;
	private int nextActiveAlarm;
	
	@Override
	public void onCreate() {
		// Append uncaught exceptions to a log file on external storage
		Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				try{
					File f= new File(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"Alarm++_Errors.log");
					if(!f.exists()) f.createNewFile();
					FileOutputStream fos= new FileOutputStream(f, true);
					fos.write(UtilFunctions.getStackTrace(e).getBytes());
					fos.flush();
					fos.close();
				}catch(IOException e2){e2.printStackTrace();};
				// The default handler then ends the process as for any uncaught exception.
				Thread.getDefaultUncaughtExceptionHandler().uncaughtException(t, e);
			}});
	}
	
	@Override
	public void onDestroy() {
		
	}
	
	public void onStart(Intent intent, int startId){
		if(dba==null){
			dba = new DBAdapter(getApplicationContext());
		}
		nextActiveAlarm =-1;
		try{
			nextActiveAlarm = TimeUtils.getNearestAlarm(dba, Constants.ACTIVE_ALARMS_ONLY,-1);
			
			// The alarm is due here, so the screen is turned on and the main activity is brought
			// up instead of scheduling anything.
			if(TimeUtils.checkAlarm(dba, nextActiveAlarm)){
				PowerManager pm= (PowerManager) getSystemService(POWER_SERVICE);
				PowerManager.WakeLock wl= pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Screen on");
				// The lock is given a timeout, so it releases itself and no release call is
				// needed.
				wl.acquire(Constants.TIME_SCREEN_ON);
				Intent iAlarm = new Intent(this, MainActivity.class);
				iAlarm.addFlags(Intent.FLAG_FROM_BACKGROUND);
				// A Service has no task of its own, so it must ask for a new task to start an
				// activity.
				iAlarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Constants.ALARM_REACHED=true;
				startActivity(iAlarm);
			}else{
				Alarm myAlarm = DBAdapter.getAlarm(dba, nextActiveAlarm);
				
				AlarmManager am=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
	            
	            Intent myAlarmManagerBroadcastReceiver = new Intent(this, AlarmManagerBroadcastReceiver.class);
	            myAlarmManagerBroadcastReceiver.setAction(Constants.ALARMMANAGER_FIRED);
	            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call
	            // replaces the alarm set by the one before.
	            PendingIntent alarmService = PendingIntent.getBroadcast(this, 0, myAlarmManagerBroadcastReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
	            
	            // Time left comes as "days,hours,minutes"; schedule the next check one minute early
	            String[] splittedTimes = TimeUtils.timeLeft(myAlarm, true).split(",");
				// For "1,2,30", this gives 86,400,000 + 7,200,000 + 29 × 60,000 = 95,340,000 ms.
				long timeleft = Integer.parseInt(splittedTimes[0])*24*60*60*1000+Integer.parseInt(splittedTimes[1])*60*60*1000
					+(Integer.parseInt(splittedTimes[2])-1)*60*1000;
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+TimeUtils.getMilisecondsToZero()+timeleft, alarmService);
			}
			dba = null;
		}catch(Resources.NotFoundException e){
			dba = null;
		}
		// Each start's work is done here; the next broadcast starts the service again.
		stopSelf(startId);
	}
	
	public IBinder onBind(Intent intent) {
		// Binding is not supported.
		return null;
	}
}
