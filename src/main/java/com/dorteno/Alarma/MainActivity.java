/*
 * Runs the alarm clock's main screen. It lays out thirteen clock-position panels, lists every
 * stored alarm in the panel for its hour, shows the selected alarm's details, and keeps one
 * AlarmManager broadcast and one ongoing notification aimed at the nearest active alarm. onResume
 * reads the added, edited and deleted SharedPreferences flags and the static
 * Constants.ALARM_REACHED flag in a fixed order to decide what to reload or whether to ring.
 * Ringing starts background tasks that vibrate, beep, speak the time and may open speech
 * recognition, next to a dialog of stop and snooze buttons and a watchdog task that snoozes or
 * stops an alarm left unanswered. Snoozing writes an extra time and weekday to the alarm row,
 * while stopping can read calendar events aloud and then open a music player.
 */
package com.dorteno.Alarma;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorteno.Alarma.AlarmSetup.Alarm;
import com.dorteno.Alarma.AlarmSetup.AlarmSetupActivity;
import com.dorteno.Alarma.BroadcastReceivers.AlarmManagerBroadcastReceiver;
import com.dorteno.Alarma.DAO.DBAdapter;
import com.dorteno.Alarma.Settings.SettingsActivity;
import com.dorteno.Alarma.Utils.Constants;
import com.dorteno.Alarma.Utils.SoundUtils;
import com.dorteno.Alarma.Utils.TimeUtils;
import com.dorteno.Alarma.Utils.UtilFunctions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class MainActivity extends Activity implements View.OnClickListener, TextToSpeech.OnInitListener {
	
	/**
	 * True only after restartAlarmManager has set a broadcast through alarmService. onCreate,
	 * cancelAlarmManager and restartAlarmManager clear it, and onClick reads it to decide whether
	 * a newly switched-on alarm needs rescheduling.
	 */
	public static boolean serviceActive;
	/**
	 * Id of the alarm shown in the center panel and highlighted in the list, or -1 for none. It
	 * can differ from nextActiveAlarm, because the user may select an alarm that is switched off.
	 */
	public static int loadedAlarm;
	/**
	 * Id of the nearest active alarm, which the scheduled broadcast and the notification describe.
	 * It is -1 when no active alarm was found, and several methods fill it lazily when they see
	 * -1.
	 */
	public static int nextActiveAlarm;
	/**
	 * Built once in onCreate. Every set and cancel call uses this same PendingIntent, so a cancel
	 * removes whatever broadcast was set earlier.
	 */
	private PendingIntent alarmService;
	private TextView calendarIcon;
	private TextView musicIcon;
	private TextView vibratorIcon;
	/**
	 * Reopens this activity when the ongoing notification is tapped.
	 */
	private PendingIntent notificationPendingIntent;
	private NotificationManager mNotificationManager;
	private Notification notification;
	private Kill_Ignored_Alarm_Task kill_Ignored_Alarm_Task;  // To stop the alarm when there are 30 seconds of no response
	/**
	 * Counts consecutive firings that the watchdog ended. Any stop or snooze button, a cancel of
	 * the dialog, or a recognizer result resets it to 0. When it reaches
	 * Constants.MAX_IGNORED_ALARMS the watchdog stops the alarm instead of snoozing it again.
	 */
	private int alarmIgnoredCounter = 0;
	/**
	 * Static, and opened in onCreate before any other method reads it.
	 */
	public static SharedPreferences myPreferences;
	/**
	 * Stays null until the voice data check in onActivityResult returns CHECK_VOICE_DATA_PASS.
	 * onClick refuses to toggle alarms while it is null.
	 */
	public TextToSpeech tts;
	private SoundUtils soundutils;
	/**
	 * Created only on the path of alarmReached that skips recognition. stopSounds cancels
	 * whichever of the two sound tasks exists.
	 */
	private BeepingLoop_Task beepingLoop_Task;
	private Intent myAlarmManagerBroadcastReceiver;
	/**
	 * Created by readEventsControls. Either its stop button or the completion of the calendar
	 * utterance in talkToMe dismisses it.
	 */
	private Dialog readEventsControlDialog;
	/**
	 * The id of the alarm whose calendar reading is under way; its song plays when the reading ends.
	 */
	private int readEventsAlarm;
	public static Activity AlarmActivity;
	private MediaPlayer mMediaPlayer;
    /**
     * MEDIA_PLAYER_STOPPED also stands for a player that is not prepared, as read by playMusic.
     */
    private int mediaPlayerState = Constants.MEDIA_PLAYER_STOPPED;
    private Vibrator vibrator;
    private Dialog stopButtonsDialog;
    private Beeping_And_VoiceRecognition_Task beeping_And_VoiceRecognition_Task;
    /**
     * The text last posted to the notification. showNotification compares against it so an
     * identical notification is not reposted, and the empty string means nothing is posted.
     */
    private String notificationText;
    /**
     * Runs periodicProcess on the main thread. Most callers remove pending callbacks before
     * posting it again, so a new alarm does not add a second refresh chain.
     */
    private Handler timeLeftRefreshHandler = new Handler();
    /**
     * Set when alarmReached disables a showing keyguard. onStop re-enables the keyguard once and
     * clears this flag.
     */
    private boolean releaseLock = false;
    private KeyguardManager.KeyguardLock lock;
    
    // Buttons, TextViews and Layouts
    public static RelativeLayout centerAlarmRelativeLayout;
    /**
     * These widgets are static so that the static cleanAlarmLabels can reach them. They point at
     * the views created by the latest onCreate.
     */
    public static TextView tResultado;
	public static TextView alarmLabel;
	public static TextView extraTimeLabel;
	public static TextView timeLeft;
	public static TextView alarmName;
    /**
     * The weekday labels are restyled by informAlarmDetails in the order Sunday to Saturday, days
     * 1 to 7.
     */
    private TextView sundayLabel;
    private TextView mondayLabel;
    private TextView tuesdayLabel;
    private TextView wednesdayLabel;
    private TextView thursdayLabel;
    private TextView fridayLabel;
    private TextView saturdayLabel;
    private TextView micIcon;
    
    /**
     * Sets up preferences, views, panel sizes, the broadcast intent and the notification, then
     * schedules the nearest active alarm. The order matters: Constants.dba must exist before
     * cleanAllExtraTimes and restartAlarmManager run, and the notification object must exist
     * before showNotification copies its when field.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        // setting the layout
        setContentView(R.layout.main);
                
        // Get a static acces to the Main activity
        AlarmActivity = this;
                
        // The database adapter is shared through Constants and created only when absent, so a
        // recreated activity reuses the existing adapter.
        if (Constants.dba == null) {
        	Constants.dba = new DBAdapter(getApplicationContext());
        }
        
        // Cleaning extratimes overdued
        DBAdapter.cleanAllExtraTimes(Constants.dba);
     
        // Managing the shared preferences (Initialize, manage values, alarm editing, shared area in alarm operations)
    	myPreferences = getSharedPreferences(Constants.MYPREFS, MODE_PRIVATE);
    	if (!myPreferences.contains(Constants.FIRST_TIME_TUTORIAL_DONE)) {
        	myPreferences.edit().putBoolean(Constants.FIRST_TIME_TUTORIAL_DONE, false).commit(); // Create the key
        }
    	
    	// The mode and result flags are reset on every creation. Without this, a flag left from an
    	// earlier run would make onResume run an add, edit or delete reload.
    	myPreferences.edit().putBoolean(Constants.EDIT_MODE, false).commit();  // Sharing if we are in edit mode
        myPreferences.edit().putBoolean(Constants.ALARM_EDITED, false).commit();  // If edit any alarm, we have to cancel the old next alarm and reload it a new one (Even the case the alarm does not change).
        myPreferences.edit().putBoolean(Constants.ADD_MODE, false).commit();  // Sharing if we are in add mode
        myPreferences.edit().putBoolean(Constants.ALARM_ADDED, false).commit();  // If an alarm is added we have to select it
        myPreferences.edit().putBoolean(Constants.ALARM_DELETED, false).commit();  // If an alarm is deleted we have to select the new next alarm
        Constants.ALARM_REACHED = false;  // Sharing if an alarm has been reached. It this is true we have to start de alarm (because we are in this activity)
        
        // Defaults are written only when the keys are missing, so the user's changes survive.
        // BEEP_NUMBER is read by the beep step of the voice recognition task.
        if (!myPreferences.contains(Constants.BEEP_NUMBER)) 
        	myPreferences.edit().putInt(Constants.BEEP_NUMBER, 2).commit();
        if (!myPreferences.contains(Constants.BEEP_TYPE))
        	myPreferences.edit().putInt(Constants.BEEP_TYPE, 0).commit();
        if (!myPreferences.contains(Constants.LANGUAGE_SELECTED)) {
        	myPreferences.edit().putString(Constants.LANGUAGE_SELECTED, Constants.LOCALE_US).commit();
        }
          
        
        // To manage the volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // TextToSpeech initialization
        startTextToSpeech();
        
		// Used by both sound tasks to vibrate, and by stopSounds to cancel the vibration.
		vibrator =(Vibrator) getSystemService(Context.VIBRATOR_SERVICE);	
		
        soundutils = new SoundUtils(getApplicationContext());
        
        // Loading the widgets from the view
        // Buttons
        Button addAlarmButton = (Button)findViewById(R.id.addAlarmButton);
        Button editAlarmButton = (Button)findViewById(R.id.editAlarmButton);
        Button settingsButton = (Button)findViewById(R.id.settingsButton);
        centerAlarmRelativeLayout = (RelativeLayout)findViewById(R.id.centerAlarmRelativeLayout);
        
        // TextViews
        alarmLabel = (TextView)findViewById(R.id.alarmLabel);
        extraTimeLabel = (TextView)findViewById(R.id.extraTimeLabel);
        timeLeft = (TextView)findViewById(R.id.timeLeft);
        tResultado = (TextView)findViewById(R.id.result);
        alarmName = (TextView)findViewById(R.id.alarmName);
        sundayLabel = (TextView)findViewById(R.id.su);
        mondayLabel = (TextView)findViewById(R.id.mo);
        tuesdayLabel = (TextView)findViewById(R.id.tu);
        wednesdayLabel = (TextView)findViewById(R.id.we);
        thursdayLabel = (TextView)findViewById(R.id.th);
        fridayLabel = (TextView)findViewById(R.id.fr);
        saturdayLabel = (TextView)findViewById(R.id.sa);
        micIcon = (TextView)findViewById(R.id.micIcon);
        vibratorIcon = (TextView)findViewById(R.id.vibratorIcon);
        calendarIcon = (TextView)findViewById(R.id.calendarIcon);
        musicIcon = (TextView)findViewById(R.id.musicIcon);

        
        // Setting the listeners
        addAlarmButton.setOnClickListener(this);
        editAlarmButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        centerAlarmRelativeLayout.setOnClickListener(this);
                
        // Initialize the loaded alarm and we paint it
        MainActivity.loadedAlarm = -1;
        // Both ids start at -1. The restartAlarmManager(true) call below fills nextActiveAlarm,
        // and onResume fills loadedAlarm.
        MainActivity.nextActiveAlarm = -1;
        
        // Starting the service with no alarm really active
        MainActivity.serviceActive = false;   // To prevent to start the service when an alarm is deleted or updated
        
        // Must run after setContentView, because it looks up the frame layouts by id.
        resizeScreen();
        
        // Always set the private intent
        myAlarmManagerBroadcastReceiver = new Intent(this, AlarmManagerBroadcastReceiver.class);
        // Add action to be able to catch it
        myAlarmManagerBroadcastReceiver.setAction(Constants.ALARMMANAGER_FIRED);

        // Uses request code 0 with FLAG_UPDATE_CURRENT, so an existing matching PendingIntent is
        // reused with this intent's extras. Cancelling this object therefore also removes a
        // broadcast that an earlier instance of the activity had set.
        alarmService = PendingIntent.getBroadcast(getApplicationContext(), 0, myAlarmManagerBroadcastReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
            
        // notification
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // This first notification is never posted itself. showNotification builds each replacement
        // with this notification's when value, so the shown timestamp stays the time of this
        // creation.
        notification = new Notification(R.drawable.ic_stat_07, getString(R.string.app_name), System.currentTimeMillis());
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        
        // Tapping the notification starts MainActivity with request code 0 and no flags.
        notificationPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(this, MainActivity.class), 0);
        notificationText = "";
        // Always launching the alarm manager
        showNotification();
        // showNotification runs first and does its own nearest-alarm search when nextActiveAlarm
        // is still -1. restartAlarmManager(true) then searches again before scheduling the
        // broadcast.
        restartAlarmManager(true);
        
    	// The handler is set on the thread running onCreate, which is the main thread. It appends
    	// the crash stack trace to a log file in the root of external storage, then passes the
    	// exception to the default handler.
    	Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

    		@Override
    		public void uncaughtException(Thread thread, Throwable ex) {
    			try {
    				File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Alarm++_Errors.log");
    				if (!f.exists()) {
    					f.createNewFile();	
    				}
    				// Opened in append mode, so each crash adds a trace to the end of the log
    				// file. A failed write only prints the IOException, and the default handler
    				// still runs afterwards.
    				FileOutputStream fos = new FileOutputStream(f, true);
    				fos.write(UtilFunctions.getStackTrace(ex).getBytes());
    				fos.flush();
    				fos.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    			// The default handler then ends the process as for any uncaught exception.
    			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, ex);
    		}
    		
    	});
    	
    	if (myPreferences.getBoolean(Constants.FIRST_TIME_TUTORIAL_DONE, true) == false) {
    		showFirstTimeTutorial();
    	}
    }

    /**
     * Exactly one branch runs, chosen in this order: alarm added, alarm edited, alarm deleted,
     * alarm reached, then any alarms stored; with no alarms the center panel is hidden. The flags
     * are cleared at the end whichever branch ran, so each flag triggers one reload.
     */
    @Override
    public void onResume() {
	    super.onResume();
	    // Solo para probar que no hay memory leakages
	    System.gc();
	    
	    // Added: shows loadedAlarm and repaints the list, without rescheduling the broadcast.
	    if (myPreferences.getBoolean(Constants.ALARM_ADDED, false) == true) {
        	myPreferences.edit().putBoolean(Constants.ALARM_ADDED, false).commit();
        	informAlarmDetails(loadedAlarm);
        	paintAlarms();
        	
        } else if (myPreferences.getBoolean(Constants.ALARM_EDITED, false) == true) {
        	myPreferences.edit().putBoolean(Constants.ALARM_EDITED, false).commit();
        	
        	restartAlarmManager(true);  // It needs to be here because if we edit an alarm we have to set the new next alarm and we don't know what it is
        	showNotification();
        	informAlarmDetails(loadedAlarm);
        	paintAlarms();
        	
        } else if (myPreferences.getBoolean(Constants.ALARM_DELETED, false) == true) {
        	myPreferences.edit().putBoolean(Constants.ALARM_DELETED, false).commit();
        	restartAlarmManager(true);
        	showNotification();
            // The loaded alarm may be the one deleted. The code first tries the nearest active
            // alarm, then the nearest of all alarms (with nextActiveAlarm set to -1), and
            // otherwise hides the panel.
            if (DBAdapter.isAnyAlarmActive(Constants.dba) == true) {
            	nextActiveAlarm = TimeUtils.getNearestAlarm(Constants.dba, Constants.ACTIVE_ALARMS_ONLY, -1);
            	loadedAlarm = nextActiveAlarm;
            	informAlarmDetails(loadedAlarm);
            } else if (DBAdapter.getAlarmCount(Constants.dba) > 0) {
            	// If there is no active alarm and there are more than one alarms in the list we must load the nearest one
            	nextActiveAlarm = -1;
            	loadedAlarm = TimeUtils.getNearestAlarm(Constants.dba, Constants.ALL_ALARM, -1);
            	informAlarmDetails(loadedAlarm);
            } else {
            	hideCenterPanel();
            }
            paintAlarms();
		} else if(Constants.ALARM_REACHED == true) {
			// The flag is cleared first so a later resume does not ring again. The pending
			// broadcast is cancelled because its alarm is now ringing, and the ringing alarm
			// becomes the loaded one before alarmReached reads nextActiveAlarm.
			Constants.ALARM_REACHED = false;
			AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			am.cancel(alarmService);

	    	informAlarmDetails(nextActiveAlarm);
	    	loadedAlarm = nextActiveAlarm;
            alarmReached();
			
        } else if (DBAdapter.getAlarmCount(Constants.dba) > 0) {
        	// Only ids still at -1 are filled, so the user's selection survives pause and resume.
        	if (loadedAlarm == -1) {
        		loadedAlarm = TimeUtils.getNearestAlarm(Constants.dba, Constants.ALL_ALARM, -1);
        	}
        	if (nextActiveAlarm == -1) {
        		try {
        			// This exception will occur in some cases but I don't know why
        			nextActiveAlarm = TimeUtils.getNearestAlarm(Constants.dba, Constants.ACTIVE_ALARMS_ONLY, -1);
        		} catch (Resources.NotFoundException e) { }
        	}
	        informAlarmDetails(loadedAlarm);
	        paintAlarms();
	    } else {
	    	hideCenterPanel();
	    }
	    // Returning here means the setup screen has closed, so both mode flags are false again.
	    myPreferences.edit().putBoolean(Constants.ADD_MODE, false).commit(); // We are here because any add alert button has been pressed (we are not adding an alarm)
        myPreferences.edit().putBoolean(Constants.EDIT_MODE, false).commit(); // We are here because any edit alert button has been pressed (we are not adding an alarm)
        // In case we have finished without deleting, adding or editing any alarm, this has to be on false.
        myPreferences.edit().putBoolean(Constants.ALARM_ADDED, false).commit();
        myPreferences.edit().putBoolean(Constants.ALARM_DELETED, false).commit();
        myPreferences.edit().putBoolean(Constants.ALARM_EDITED, false).commit();
    }
    
    @Override
    public void onStart() {
	    super.onStart();
    }
    
    @Override
    public void onRestart() {
	    super.onRestart();
    }

    /**
     * Stops the time-left refresh while the screen is hidden. informAlarmDetails posts it again on
     * resume when the loaded alarm is on.
     */
    @Override
    public void onPause() {
	    super.onPause();
	    timeLeftRefreshHandler.removeCallbacks(periodicProcess);
    }
    
    /**
     * Undoes the keyguard disable done by alarmReached. Because releaseLock is cleared, this
     * happens at most once per firing.
     */
    @Override
    public void onStop() {
	    super.onStop();
	    if (releaseLock) {
            if (lock != null) {
            	lock.reenableKeyguard();
            	releaseLock = false;
            	Toast.makeText(getApplicationContext(), getString(R.string.keyGuardLockReenabled), Toast.LENGTH_SHORT).show();
            }
    	}
    }
    
    /**
     * Releases the speech engine and media player, cancels the scheduled broadcast and removes the
     * notification. After this, no alarm is scheduled through alarmService until onCreate runs
     * again.
     */
    @Override
    protected void onDestroy() {
	    super.onDestroy();
	    
        if (tts != null) {
            tts.shutdown();
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmService);
        timeLeftRefreshHandler.removeCallbacks(periodicProcess);
        mNotificationManager.cancel(Constants.STATIC_NOTIFICATION_ICON_ID);
    } 
	   
    @Override
    public void onClick(View view) {
	    
	    // The add and edit buttons set their mode flag before opening AlarmSetupActivity. Edit
	    // does nothing when the database holds no alarms.
	    if (view.getId() == R.id.addAlarmButton) {
		    myPreferences.edit().putBoolean(Constants.ADD_MODE, true).commit();
		    startActivity(new Intent(this, AlarmSetupActivity.class));
		    
	    } else if (view.getId() == R.id.editAlarmButton) {
	    	if (DBAdapter.getAlarmCount(Constants.dba) > 0) {
	    		myPreferences.edit().putBoolean(Constants.EDIT_MODE, true).commit();
	    		startActivity(new Intent(this, AlarmSetupActivity.class));
	    	}
	    } else if (view.getId() == R.id.settingsButton) {
		    startActivity(new Intent(this, SettingsActivity.class));
	    } else if (view.getId() == R.id.centerAlarmRelativeLayout) {
	    	// If there is an alarm window
	    	try {
	    		// Tapping the center panel toggles the loaded alarm on or off. It needs both a
	    		// loaded id and a ready speech engine.
	    		if (loadedAlarm > -1 && tts != null) {
	    			Alarm myAlarm = DBAdapter.getAlarm(Constants.dba, loadedAlarm);
	    			if (myAlarm.isOnOff() == false) {
	    				alarmSwitchOn(loadedAlarm);
	    				// Now we are sure that the active alarm is whatever except if none alarm is active. Then -1 and next alarm will be this one
	    				nextActiveAlarm = TimeUtils.getNearestAlarm(Constants.dba, Constants.ACTIVE_ALARMS_ONLY, -1);
		    			// Traced case by case: with no broadcast set, the nearest active alarm is
		    			// scheduled. With a broadcast set and the toggled alarm now nearest, the
		    			// broadcast is moved to it. With another alarm still nearer, the existing
		    			// broadcast is kept.
		    			if (!serviceActive || (serviceActive && loadedAlarm == nextActiveAlarm)) {
		    				// Switching on the current alarm. If it is now the next alarm we have to stop the alarm manager or we don't know when it will fire
		    				restartAlarmManager(false);
		    			}
		    			paintAlarms();
		    			timeLeft.setText(TimeUtils.timeLeft(myAlarm, false));
		    			// Starts the refresh at once, with zero delay.
		    			timeLeftRefreshHandler.postDelayed(periodicProcess, 0);
	    			} else {
		    			// Switching off clears any snooze, then rescans all active alarms, because
		    			// the alarm switched off may have been the scheduled one.
		    			alarmSwitchOff(loadedAlarm);
		    			restartAlarmManager(true);  // Check always all alarms to find the next one active.
		    			timeLeftRefreshHandler.removeCallbacks(periodicProcess); // I don't know but without removing it force close (even if you use if)
		    			paintAlarms();
	    			}
	    			showNotification();
	    			
	    		} else if (tts == null) {
			    	// Without the speech engine, every alarm in the database is switched off.
			    	Toast.makeText(getApplicationContext(), getString(R.string.ttsNeeded), Toast.LENGTH_LONG).show();
			    	TimeUtils.switchAllAlarmsOff(Constants.dba);
			    }
	    	} catch (Resources.NotFoundException e) {
	    		// Do nothing, we are switching off 
	    	}
	    }
    }
    
    /**
     * Cancels any scheduled broadcast, optionally looks up the nearest active alarm again, then
     * sets one RTC_WAKEUP broadcast for nextActiveAlarm. When the lookup or the read throws
     * Resources.NotFoundException, nextActiveAlarm becomes -1, nothing is scheduled and
     * serviceActive stays false.
     */
    private void restartAlarmManager(boolean searchNextActiveAlarm) {
    	
    	if (serviceActive == true) {
	    	// Stoping the alarm service
        	AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
	        am.cancel(alarmService);
	        serviceActive = false;
    	}
	    // Starting a new one
        Alarm myAlarm;
        try {
	        if (searchNextActiveAlarm == true) {
	        	nextActiveAlarm = TimeUtils.getNearestAlarm(Constants.dba, Constants.ACTIVE_ALARMS_ONLY, -1);
	        }
        	myAlarm = DBAdapter.getAlarm(Constants.dba, nextActiveAlarm);
        	AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
	        // The result of timeLeft(alarm, true) is split on commas into days, hours and minutes.
	        // For example "1,2,30" gives 1×86,400,000 + 2×3,600,000 + 29×60,000 = 95,340,000 ms.
	        String [] splittedTimes = TimeUtils.timeLeft(myAlarm, true).split(",");
	        long timeleft = (Integer.parseInt(splittedTimes[0])*24*60*60*1000) + (Integer.parseInt(splittedTimes[1])*60*60*1000) + ((Integer.parseInt(splittedTimes[2])-1)*60*1000);
	        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+TimeUtils.getMilisecondsToZero()+timeleft, alarmService);
	        serviceActive = true;
        } catch (Resources.NotFoundException e) {
        	nextActiveAlarm = -1;
        }
    }
    
	/**
	 * Cancels without checking serviceActive. The stop paths call it when no active alarm remains.
	 */
	private void cancelAlarmManager() {
    	// Stoping the alarm service
    	
    	AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        am.cancel(alarmService);
        serviceActive = false;
    }

    /**
     * Builds the text "hour:minutes (day)" for nextActiveAlarm and posts it as the ongoing
     * notification. A NotFoundException from the lookup means no active alarm, so the text is
     * cleared and the notification removed.
     */
    private void showNotification() {
    	Alarm myAlarm;
    	
		try {
	    	// Searches only when the id is -1. An id that is already set is used as it stands.
	    	if (nextActiveAlarm == -1) {
	    		nextActiveAlarm = TimeUtils.getNearestAlarm(Constants.dba, Constants.ACTIVE_ALARMS_ONLY, -1);
	    	}
	        myAlarm = DBAdapter.getAlarm(Constants.dba, nextActiveAlarm);
	        // For an alarm that is off, nothing is posted or removed, so any earlier notification
	        // stays as it was.
	        if (myAlarm.isOnOff()) {
	        	StringBuilder newNotificationText = new StringBuilder (myAlarm.getAlarmHourText());
	        	newNotificationText.append(":");
	        	newNotificationText.append(myAlarm.getAlarmMinutesText());
	        	newNotificationText.append(" (");
	        	newNotificationText.append(TimeUtils.dayNumber2String(myAlarm.getNextAlarmDay()));
	        	newNotificationText.append(")");
	
	        	// The notification is cancelled and rebuilt only when the text changed. Repeated
	        	// calls with the same next alarm leave it untouched.
	        	if (newNotificationText.toString().equals(notificationText) == false) {
	            	notificationText = newNotificationText.toString();
	        		
	            	// Fire the notification	
	                mNotificationManager.cancel(Constants.STATIC_NOTIFICATION_ICON_ID);
		        	// A new notification for each post: the status bar takes the icon field only while a notification has no small icon yet.
		        	notification = new Notification(getNotificationIcon(), notificationText, notification.when);
		        	notification.flags |= Notification.FLAG_ONGOING_EVENT;
		        	
		        	notification.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name),  
		        			new StringBuilder(getString(R.string.nextAlarmAtMsg)).append(notificationText).toString(),notificationPendingIntent);
		
		        	mNotificationManager.notify(Constants.STATIC_NOTIFICATION_ICON_ID, notification);
	        	}
	        }
		} catch (Resources.NotFoundException e) {
			// We have no active alarm
			notificationText = "";
			// Clearing notificationText makes the next successful call post again, even if its
			// text matches the one that was removed.
			mNotificationManager.cancel(Constants.STATIC_NOTIFICATION_ICON_ID);
		}
    }

    
	/**
	 * Sizes the thirteen frame layouts into a grid of three columns and five rows. The columns
	 * take 30%, 40% and 30% of the width, and each row takes 20% of the height left after the
	 * status bar. The panels follow a clock face: 11, 12 and 1 on top, then 10 and 2, 9 and 3, 8
	 * and 4 on either side of a center panel three rows tall, and 7, 6 and 5 at the bottom.
	 */
	private void resizeScreen() {
	    // 1 - Resizing
	    // Retrieving the device size
		DisplayMetrics displayMetrics = new DisplayMetrics();

	    ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
	    // The status bar height is subtracted so the five rows fill only the space below it.
	    int statusBarHeight;
	    // Status bar heights per density bucket; any other density uses the medium height.
	    switch (displayMetrics.densityDpi) {
		    case DisplayMetrics.DENSITY_LOW:
		    	statusBarHeight = Constants.LOW_DPI_STATUS_BAR_HEIGHT;
		    	break;
		    case DisplayMetrics.DENSITY_MEDIUM:
		    	statusBarHeight = Constants.MEDIUM_DPI_STATUS_BAR_HEIGHT;
		    	break;
		    case DisplayMetrics.DENSITY_HIGH:
		    	statusBarHeight = Constants.HIGH_DPI_STATUS_BAR_HEIGHT;
		    	break;
		    default:
		    	statusBarHeight = Constants.MEDIUM_DPI_STATUS_BAR_HEIGHT;
		}
     
	    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    // Example: a width of 480 gives columns of 144, 192 and 144 px. A height of 800 with a 40
	    // px status bar gives rows of 152 px.
	    float hor1_3 = display.getWidth()* 0.3f;
	    float hor2 = display.getWidth()* 0.4f;
	    float vertical = (display.getHeight()-statusBarHeight)* 0.2f;
	    
	    // Layout 11
	    FrameLayout fl11 = (FrameLayout)findViewById(R.id.frameLayout11); 
	    // Math.ceil rounds up before the int cast, so 152.4 becomes 153. The result then passes
	    // through UtilFunctions.pixelToDip.
	    RelativeLayout.LayoutParams flp = new RelativeLayout.LayoutParams(UtilFunctions.pixelToDip((int) Math.ceil(hor1_3)),UtilFunctions.pixelToDip((int) Math.ceil(vertical)));
	    flp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    fl11.setLayoutParams(flp);
	
	    // Layout 12
	    FrameLayout fl12 = (FrameLayout)findViewById(R.id.frameLayout12); 
	    RelativeLayout.LayoutParams flp1 = new RelativeLayout.LayoutParams(UtilFunctions.pixelToDip((int) Math.ceil(hor2)),UtilFunctions.pixelToDip((int) Math.ceil(vertical)));
	    // Each panel is placed by RIGHT_OF and BELOW rules that name its neighbours, so changing
	    // one layout id breaks the placement of every panel after it.
	    flp1.addRule(RelativeLayout.RIGHT_OF,R.id.frameLayout11); // Jump to the right
	    fl12.setLayoutParams(flp1);
	        
	    // Layout 1
	    FrameLayout fl1 = (FrameLayout)findViewById(R.id.frameLayout1); 
	    RelativeLayout.LayoutParams flp2 = new RelativeLayout.LayoutParams(UtilFunctions.pixelToDip((int) Math.ceil(hor1_3)),UtilFunctions.pixelToDip((int) Math.ceil(vertical)));
	    flp2.addRule(RelativeLayout.RIGHT_OF,R.id.frameLayout12);
	    fl1.setLayoutParams(flp2);
	    
	    // Layout 10
	    FrameLayout fl10 = (FrameLayout)findViewById(R.id.frameLayout10); 
	    RelativeLayout.LayoutParams flp3 = new RelativeLayout.LayoutParams(UtilFunctions.pixelToDip((int) Math.ceil(hor1_3)),UtilFunctions.pixelToDip((int) Math.ceil(vertical)));
	    flp3.addRule(RelativeLayout.ALIGN_PARENT_LEFT); // Jump to the (0,1*vertical)
	    flp3.addRule(RelativeLayout.BELOW,R.id.frameLayout11);
	    fl10.setLayoutParams(flp3);
	    
	    // Layouts Center
	    FrameLayout flc = (FrameLayout)findViewById(R.id.frameLayoutCenter); 
	    // The height is ceil(vertical) times 3, multiplied after the cast: a 152.4 px row gives
	    // 459, spanning the three middle rows.
	    RelativeLayout.LayoutParams flp4 = new RelativeLayout.LayoutParams(UtilFunctions.pixelToDip((int) Math.ceil(hor2)),UtilFunctions.pixelToDip((int) Math.ceil(vertical)*3));
	    flp4.addRule(RelativeLayout.RIGHT_OF,R.id.frameLayout10); // Jump to the (hor1_3, vertical*1) - After Layout 10
	    flp4.addRule(RelativeLayout.BELOW,R.id.frameLayout12);  // some layouts below
	    flc.setLayoutParams(flp4);
	    
	    // Layout 2
	    FrameLayout fl2 = (FrameLayout)findViewById(R.id.frameLayout2);
	    RelativeLayout.LayoutParams flp5 = new RelativeLayout.LayoutParams(UtilFunctions.pixelToDip((int) Math.ceil(hor1_3)),UtilFunctions.pixelToDip((int) Math.ceil(vertical)));
	    flp5.addRule(RelativeLayout.RIGHT_OF,R.id.frameLayoutCenter); // Jump to the (hor1_3+hor2, vertical*1) - After Layout Center
	    flp5.addRule(RelativeLayout.BELOW,R.id.frameLayout1);  // below layout 1
	    fl2.setLayoutParams(flp5);
	        
	    // Layout 9
	    FrameLayout fl9 = (FrameLayout)findViewById(R.id.frameLayout9); 
	    RelativeLayout.LayoutParams flp6 = new RelativeLayout.LayoutParams(UtilFunctions.pixelToDip((int) Math.ceil(hor1_3)),UtilFunctions.pixelToDip((int) Math.ceil(vertical)));
	    flp6.addRule(RelativeLayout.ALIGN_PARENT_LEFT); // Jump to the (0,2*vertical)
	    flp6.addRule(RelativeLayout.BELOW,R.id.frameLayout10); // Below layout 10
	    fl9.setLayoutParams(flp6);
	    
	    // Layout 3
	    FrameLayout fl3 = (FrameLayout)findViewById(R.id.frameLayout3);
	    RelativeLayout.LayoutParams flp7 = new RelativeLayout.LayoutParams(UtilFunctions.pixelToDip((int) Math.ceil(hor1_3)),UtilFunctions.pixelToDip((int) Math.ceil(vertical)));
	    flp7.addRule(RelativeLayout.RIGHT_OF, R.id.frameLayoutCenter); // Jump to the (hor1_3+hor2,2*vertical) - After Layout Center
	    flp7.addRule(RelativeLayout.BELOW, R.id.frameLayout2); // Below layout 2
	    fl3.setLayoutParams(flp7);
	    
	    // Layout 8
	    FrameLayout fl8 = (FrameLayout)findViewById(R.id.frameLayout8); 
	    RelativeLayout.LayoutParams flp8 = new RelativeLayout.LayoutParams(UtilFunctions.pixelToDip((int) Math.ceil(hor1_3)),UtilFunctions.pixelToDip((int) Math.ceil(vertical)));
	    flp8.addRule(RelativeLayout.ALIGN_PARENT_LEFT); // Jump to the (0,3*vertical)
	    flp8.addRule(RelativeLayout.BELOW,R.id.frameLayout9); // Below layout 9
	    fl8.setLayoutParams(flp8);
	    
	    // Layout 4
	    FrameLayout fl4 = (FrameLayout)findViewById(R.id.frameLayout4);
	    RelativeLayout.LayoutParams flp9 = new RelativeLayout.LayoutParams(UtilFunctions.pixelToDip((int) Math.ceil(hor1_3)),UtilFunctions.pixelToDip((int) Math.ceil(vertical)));
	    flp9.addRule(RelativeLayout.RIGHT_OF, R.id.frameLayoutCenter); // Jump to the (hor1_3+hor2,3*vertical) - After Layout Center
	    flp9.addRule(RelativeLayout.BELOW, R.id.frameLayout3); // Below layout 3
	    fl4.setLayoutParams(flp9);
	    
	    // Layout 7
	    FrameLayout fl7 = (FrameLayout)findViewById(R.id.frameLayout7); 
	    RelativeLayout.LayoutParams flp10 = new RelativeLayout.LayoutParams(UtilFunctions.pixelToDip((int) Math.ceil(hor1_3)),UtilFunctions.pixelToDip((int) Math.ceil(vertical)));
	    flp10.addRule(RelativeLayout.ALIGN_PARENT_LEFT); // Jump to the (0,4*vertical)
	    flp10.addRule(RelativeLayout.BELOW,R.id.frameLayout8); // Below layout 8
	    fl7.setLayoutParams(flp10);
	    
	    // Layout 6
	    FrameLayout fl6 = (FrameLayout)findViewById(R.id.frameLayout6); 
	    RelativeLayout.LayoutParams flp11 = new RelativeLayout.LayoutParams(UtilFunctions.pixelToDip((int) Math.ceil(hor2)),UtilFunctions.pixelToDip((int) Math.ceil(vertical)));
	    flp11.addRule(RelativeLayout.RIGHT_OF, R.id.frameLayout7); // Jump to the (hor1_3,4*vertical) - After Layout 7
	    flp11.addRule(RelativeLayout.BELOW, R.id.frameLayoutCenter); // Below layout Center
	    fl6.setLayoutParams(flp11);
	    
	    // Layout 5
	    FrameLayout fl5 = (FrameLayout)findViewById(R.id.frameLayout5);
	    RelativeLayout.LayoutParams flp12 = new RelativeLayout.LayoutParams(UtilFunctions.pixelToDip((int) Math.ceil(hor1_3)),UtilFunctions.pixelToDip((int) Math.ceil(vertical)));
	    flp12.addRule(RelativeLayout.RIGHT_OF, R.id.frameLayout6); // Jump to the (hor1_3+hor2,4*vertical) - After Layout 6
	    flp12.addRule(RelativeLayout.BELOW, R.id.frameLayout4); // Below layout 4
	    fl5.setLayoutParams(flp12);
	}
	
	/**
	 * Empties all twelve hour tables so paintAlarms can rebuild them from scratch. Without this,
	 * rows would be added again on every repaint.
	 */
	public void cleanViews() {
		TableLayout oneLayout = (TableLayout)findViewById(R.id.tableLayout1);
		oneLayout.removeAllViews();
		
		TableLayout twoLayOut = (TableLayout)findViewById(R.id.tableLayout2);
		twoLayOut.removeAllViews();
		
		TableLayout threeLayOut = (TableLayout)findViewById(R.id.tableLayout3);
		threeLayOut.removeAllViews();
		
		TableLayout fourLayOut = (TableLayout)findViewById(R.id.tableLayout4);
		fourLayOut.removeAllViews();
		
		TableLayout fiveLayOut = (TableLayout)findViewById(R.id.tableLayout5);
		fiveLayOut.removeAllViews();
		
		TableLayout sixLayOut = (TableLayout)findViewById(R.id.tableLayout6);
		sixLayOut.removeAllViews();
		
		TableLayout sevenLayOut = (TableLayout)findViewById(R.id.tableLayout7);
		sevenLayOut.removeAllViews();
		
		TableLayout eightLayOut = (TableLayout)findViewById(R.id.tableLayout8);
		eightLayOut.removeAllViews();
		
		TableLayout nineLayOut = (TableLayout)findViewById(R.id.tableLayout9);
		nineLayOut.removeAllViews();
		
		TableLayout tenLayOut = (TableLayout)findViewById(R.id.tableLayout10);
		tenLayOut.removeAllViews();
		
		TableLayout elevenLayout = (TableLayout)findViewById(R.id.tableLayout11);
		elevenLayout.removeAllViews();
		
		TableLayout twelveLayOut = (TableLayout)findViewById(R.id.tableLayout12);
		twelveLayOut.removeAllViews();
	}
    
    /**
     * Rebuilds the list from every stored alarm, passing null to getAlarms. Each alarm gets a row
     * in its hour table, a highlighted style if it is the loaded alarm, and a status dot. The
     * feature icons of the center panel come from the loaded alarm.
     */
    public void paintAlarms() {
		cleanViews();
		LinearLayout alarmRow;

		ArrayList<Alarm> list = DBAdapter.getAlarms(Constants.dba, null);
		for (Alarm myAlarm : list) {
			
			String hour = myAlarm.getAlarmHourText();
			String minutes = myAlarm.getAlarmMinutesText();
			boolean isSnoozing = myAlarm.isExtraTimeActive();
			boolean onOff = myAlarm.isOnOff();
			alarmRow = null;
			
			// Hours map onto a 12-hour face: "01" and "13" share tableLayout1, and "00" sits with
			// "12" in tableLayout12.
			if (hour.equals("01") || hour.equals("13")) {
				alarmRow = addAlarmRow(R.id.tableLayout1, myAlarm.getId());
			} else if (hour.equals("02") || hour.equals("14")) {
				alarmRow = addAlarmRow(R.id.tableLayout2, myAlarm.getId());
			} else if (hour.equals("03") || hour.equals("15")) {
				alarmRow = addAlarmRow(R.id.tableLayout3, myAlarm.getId());
			} else if (hour.equals("04") || hour.equals("16")) {
				alarmRow = addAlarmRow(R.id.tableLayout4, myAlarm.getId());
			} else if (hour.equals("05") || hour.equals("17")) {
				alarmRow = addAlarmRow(R.id.tableLayout5, myAlarm.getId());
			} else if (hour.equals("06") || hour.equals("18")) {
				alarmRow = addAlarmRow(R.id.tableLayout6, myAlarm.getId());
			} else if (hour.equals("07") || hour.equals("19")) {
				alarmRow = addAlarmRow(R.id.tableLayout7, myAlarm.getId());
			} else if (hour.equals("08") || hour.equals("20")) {
				alarmRow = addAlarmRow(R.id.tableLayout8, myAlarm.getId());
			} else if (hour.equals("09") || hour.equals("21")) {
				alarmRow = addAlarmRow(R.id.tableLayout9, myAlarm.getId());
			} else if (hour.equals("10") || hour.equals("22")) {
				alarmRow = addAlarmRow(R.id.tableLayout10, myAlarm.getId());
			} else if (hour.equals("11") || hour.equals("23")) {
				alarmRow = addAlarmRow(R.id.tableLayout11, myAlarm.getId());
			} else if (hour.equals("12") || hour.equals("00")) {
				alarmRow = addAlarmRow(R.id.tableLayout12, myAlarm.getId());
			}
			
			TextView alarmTime = (TextView)alarmRow.findViewById(R.id.alarmTime);
			if (myAlarm.getId() == MainActivity.loadedAlarm) {
				alarmTime.setTextAppearance(getApplicationContext(), R.style.selectedAlarm);
			} else {
				alarmTime.setTextAppearance(getApplicationContext(), R.style.notSelectedAlarm);
			}
	        alarmTime.setText(" "+hour+":"+ minutes+" ");

			TextView onOffImg = (TextView)alarmRow.findViewById(R.id.onOffImg);
			// Green means on, orange means on with an extra time set (snoozed), and red means off.
			if (onOff) {
				if (isSnoozing) {
					onOffImg.setBackgroundResource(R.drawable.android_status_orange);
				} else {
					onOffImg.setBackgroundResource(R.drawable.android_status_green);
				}
			} else {
				onOffImg.setBackgroundResource(R.drawable.android_status_red);
			}
						
            // The icons belong to the center panel, so only the loaded alarm sets them. After
            // hideCenterPanel they stay invisible until a row matching loadedAlarm is painted.
            if (myAlarm.getId() == MainActivity.loadedAlarm) {
				if (myAlarm.isUseVoiceRecognition()) {
					micIcon.setBackgroundResource(R.drawable.ic_mic);
	        	} else {
	        		micIcon.setBackgroundResource(R.drawable.ic_mic_inactive);
	        	}
				if (myAlarm.isVibrator()) {
					vibratorIcon.setBackgroundResource(R.drawable.ic_vibrator);
	        	} else {
	        		vibratorIcon.setBackgroundResource(R.drawable.ic_vibrator_inactive);
	        	}				
				if (myAlarm.isReadCalendarEvents()) {
					calendarIcon.setBackgroundResource(R.drawable.ic_calendar);
	        	} else {
	        		calendarIcon.setBackgroundResource(R.drawable.ic_calendar_inactive);
	        	}
				if (myAlarm.isPlaySong()) {
					musicIcon.setBackgroundResource(R.drawable.ic_music);
	        	} else {
	        		musicIcon.setBackgroundResource(R.drawable.ic_music_inactive);
	        	}
				
				micIcon.setVisibility(View.VISIBLE);
	        	vibratorIcon.setVisibility(View.VISIBLE);
	        	calendarIcon.setVisibility(View.VISIBLE);
	        	musicIcon.setVisibility(View.VISIBLE);
            }
			
	    }
    }
	
	/**
	 * Inflates one alarm_row into the given table. findViewById(R.id.changeID) returns the first
	 * view in the activity with that id, and each earlier row was renamed, so it finds the row
	 * just added. For example, alarm 7's row gets id 1007, and its click handler subtracts 1000 to
	 * recover 7.
	 */
	public LinearLayout addAlarmRow(int viewID, int alarmNumber) {
        
        LayoutInflater inflater = getLayoutInflater();
        TableLayout.LayoutParams newAlarmParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,TableLayout.LayoutParams.WRAP_CONTENT);

        View alarmRowView = inflater.inflate(R.layout.alarm_row, null);
        TableLayout ll = (TableLayout)findViewById(viewID);

        ll.addView(alarmRowView, newAlarmParams);
        
        LinearLayout alarmView = (LinearLayout)findViewById(R.id.changeID); 
        
        // Setting an ID to be allowed to be selected by the user
        alarmView.setId(alarmNumber+1000);
        
        alarmView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// A click selects the alarm, clears the old labels, shows the new details and
            	// repaints so the highlight moves to this row.
            	loadedAlarm = view.getId()-1000;
            	cleanAlarmLabels();
            	informAlarmDetails(loadedAlarm);
            	paintAlarms();
            }
        });
        
    	return alarmView;
	}

   public void startVoiceRecognitionActivity() {
	    // Asks for free-form recognition in the language stored under LANGUAGE_SELECTED, falling
	    // back to Constants.LOCALE_US, with the prompt text shown to the user.
	    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, myPreferences.getString(Constants.LANGUAGE_SELECTED, Constants.LOCALE_US));
	    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voiceRecognitionPrompt));
	
	    // The recognizer's result and the watchdog's finishActivity use the same request code.
	    startActivityForResult(intent, Constants.VOICE_RECOGNITION_REQUEST_CODE);
   }
   
   public void startTextToSpeech() {
	   // Only checks the voice data; tts is created in onActivityResult once the check passes.
	   Intent checkIntent = new Intent();
       checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
       // The voice data check is handled in onActivityResult.
       startActivityForResult(checkIntent, Constants.TEXT_TO_SPEECH_CODE);
   }

   /**
    * Handles two request codes: the recognizer's spoken answer to a ringing alarm, and the speech
    * engine's voice data check.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
       
       ArrayList<String> matches;
       boolean found = false;
       String resultado;
	   switch (requestCode) {
       
	   case Constants.VOICE_RECOGNITION_REQUEST_CODE:	    
		    // On recognized speech, the watchdog is cancelled, the counter reset and the dialog
		    // closed before matching, so the watchdog cannot also snooze this firing.
		    if (resultCode == RESULT_OK) {
		    	kill_Ignored_Alarm_Task.cancel(true);
		    	alarmIgnoredCounter = 0;
		    	stopButtonsDialog.dismiss();
		    	
		    	matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		    	// The list now holds each sentence after its single words. Example: ["add 5
		    	// minutes"] becomes ["add", "5", "minutes", "add 5 minutes"], and "5" is the first
		    	// entry that matches.
		    	matches = enhanceRecognicedStrings(matches);
		        
		        resultado = getString(R.string.noUnderstand);
		       
		        // The loop stops at the first entry that is either a number from 1 to 30 or a stop
		        // word. Every entry is tested against the numbers first.
		        for (String match : matches) {
		        	// Each number branch has the same shape: snooze that many minutes and report
		        	// it, using the singular wording only for 1.
		        	if (match.equals("1")) {
		        		addTime("1");
		        		resultado = getString(R.string.youAdded) + "1" + getString(R.string.singularMinuteMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("2")) {
		        		addTime("2");
		        		resultado = getString(R.string.youAdded) + "2" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("3")) {
		        		addTime("3");
		        		resultado = getString(R.string.youAdded) + "3" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("4")) {
		        		addTime("4");
		        		resultado = getString(R.string.youAdded) + "4" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("5")) {
		        		addTime("5");
		        		resultado = getString(R.string.youAdded) + "5" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("6")) {
		        		addTime("6");
		        		resultado = getString(R.string.youAdded) + "6" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("7")) {
		        		addTime("7");
		        		resultado = getString(R.string.youAdded) + "7" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("8")) {
		        		addTime("8");
		        		resultado = getString(R.string.youAdded) + "8" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	}  else if(match.equals("9")) {
		        		addTime("9");
		        		resultado = getString(R.string.youAdded) + "9" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("10")) {
		        		addTime("10");
		        		resultado = getString(R.string.youAdded) + "10" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("11")) {
		        		addTime("11");
		        		resultado = getString(R.string.youAdded) + "11" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("12")) {
		        		addTime("12");
		        		resultado = getString(R.string.youAdded) + "12" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("13")) {
		        		addTime("13");
		        		resultado = getString(R.string.youAdded) + "13" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("14")) {
		        		addTime("14");
		        		resultado = getString(R.string.youAdded) + "14" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("15")) {
		        		addTime("15");
		        		resultado = getString(R.string.youAdded) + "15" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("16")) {
		        		addTime("16");
		        		resultado = getString(R.string.youAdded) + "16" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("17")) {
		        		addTime("17");
		        		resultado = getString(R.string.youAdded) + "17" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("18")) {
		        		addTime("18");
		        		resultado = getString(R.string.youAdded) + "18" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("19")) {
		        		addTime("19");
		        		resultado = getString(R.string.youAdded) + "19" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("20")) {
		        		addTime("20");
		        		resultado = getString(R.string.youAdded) + "20" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("21")) {
		        		addTime("21");
		        		resultado = getString(R.string.youAdded) + "21" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("22")) {
		        		addTime("22");
		        		resultado = getString(R.string.youAdded) + "22" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("23")) {
		        		addTime("23");
		        		resultado = getString(R.string.youAdded) + "23" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("24")) {
		        		addTime("24");
		        		resultado = getString(R.string.youAdded) + "24" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("25")) {
		        		addTime("25");
		        		resultado = getString(R.string.youAdded) + "25" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("26")) {
		        		addTime("26");
		        		resultado = getString(R.string.youAdded) + "26" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("27")) {
		        		addTime("27");
		        		resultado = getString(R.string.youAdded) + "27" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("28")) {
		        		addTime("28");
		        		resultado = getString(R.string.youAdded) + "28" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("29")) {
		        		addTime("29");
		        		resultado = getString(R.string.youAdded) + "29" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else if(match.equals("30")) {
		        		addTime("30");
		        		resultado = getString(R.string.youAdded) + "30" + getString(R.string.pluralMinutesMore);
		        		found = true;
		        		break;
		        	} else {
		        		// Any other entry is compared, ignoring case, with each stop word from the
		        		// database. The alarm is read again for every entry that is not a number.
		        		Alarm myAlarm = DBAdapter.getAlarm(Constants.dba, loadedAlarm);
		        		boolean hasToBreak = false;
		        		ArrayList<String> list = DBAdapter.getStopWords(Constants.dba);
		        		for (String myWord : list) {
		        			myWord = myWord.toLowerCase();
		        			if (match.toLowerCase().equals(myWord)) {
				                resultado = getString(R.string.alarmStoppedWithWord) + myWord;
				                // If the alarm is Off we have to get off inmediatelly from the screen.
		        				// If it is Anyday, we have to turn it off
		            			if (myAlarm.isAnyday()) {
		            				// An alarm marked anyday is switched off when stopped. Other
		            				// alarms stay on for their next weekday.
		            				myAlarm.setOnOff(false);
		            				alarmLabel.setTextAppearance(getApplicationContext(), R.style.AlarmOff);
		            			}
		            			// Clears the snooze so the next firing uses the alarm's own time.
		            			myAlarm.setExtraTime(null);
		            			myAlarm.setExtraDay(0);
		            			DBAdapter.updateAlarm(Constants.dba, myAlarm);
        						timeLeftRefreshHandler.removeCallbacks(periodicProcess);
				                cleanAlarmLabels();
			            		// If there is no more alarms, the exceptions will be launched
			            		try {
					                // Picks the nearest active alarm now that this one has
					                // stopped, passing the stopped alarm's id as the third
					                // argument. If there is none, the catch removes the
					                // notification and cancels the broadcast.
					                nextActiveAlarm = TimeUtils.getNearestAlarm(Constants.dba, Constants.ACTIVE_ALARMS_ONLY, loadedAlarm);
					                loadedAlarm = nextActiveAlarm;
					                informAlarmDetails(loadedAlarm);
					                showNotification();
					                restartAlarmManager(false);
			            		} catch (Resources.NotFoundException e) {
			            			// We don't have more active alarms
			            			mNotificationManager.cancel(Constants.STATIC_NOTIFICATION_ICON_ID);
			            			cancelAlarmManager();
			            		} 
			                	// Calendar reading or music starts only after the alarm row is
			                	// saved and the next alarm scheduled.
			                	postAlarmEventsLauncher(myAlarm);
			                	hasToBreak = true;
		        				found = true;
		        				break;
		        			}
		        		}
		        		// hasToBreak carries the inner loop's match out so the outer loop ends
		        		// too.
		        		if (hasToBreak) {
				        	break;
		        		}
		        	}
		        }
		        // Nothing matched, so the alarm snoozes one minute, the same as cancelling the
		        // dialog.
		        if (!found) {
		        	//Ooops, the system has not heard any magic word to turn off the alert
	            	addTime("1");
		        }

                // Shows the snooze or stop result, or the noUnderstand text when found stayed
                // false.
                tResultado.setText(resultado);

		    }  else if (resultCode == RecognizerIntent.RESULT_NETWORK_ERROR) {
		    	//An problem with the connection has occurred
		    	Toast.makeText(getApplicationContext(), getString(R.string.networkNotFound), Toast.LENGTH_LONG).show();
		    } else if (resultCode == RecognizerIntent.RESULT_NO_MATCH) {
				//The RESULT_NO_MATCH case shows that the engine was up and recognized some speech
				//but did not recognize anything in its vocabulary that matched.
		    	Toast.makeText(getApplicationContext(), getString(R.string.noResultsFound), Toast.LENGTH_LONG).show();
			}
	        // On a network error, no match or a cancelled recognizer, the watchdog keeps running.
	        // When its time ends it snoozes or stops the alarm.
	        break;
	   
	   case Constants.TEXT_TO_SPEECH_CODE:
		    // A passing check creates the engine with this activity as listener, and onInit then
		    // picks the language. Otherwise the install screen for voice data opens, and tts stays
		    // null.
		    if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
	            tts = new TextToSpeech(getApplicationContext(), this);
		    } else {
			    Toast.makeText(getApplicationContext(), getString(R.string.ttsNeeded), Toast.LENGTH_LONG).show();

		        Intent installIntent = new Intent();
		        installIntent.setAction( 
		            TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		        startActivity(installIntent);
		    }
	        break;
	    }
    }
   
   /**
    * Snoozes loadedAlarm by moreTime minutes, starting from its extra time if set or else its
    * alarm time, and saves the new extra time and weekday. Example: 23:55 plus 10 on day 7 gives
    * minute 65 → 5, hour 24 → 0 and day 8 → 1, so 00:05 on day 1. Callers pass 1 to 30, so the sum
    * of minutes stays below 120 and one subtraction of 60 is enough.
    */
   private void addTime(String moreTime) {
		String hour, minute;
		
   		int day = TimeUtils.getWeekDay();
		Alarm myAlarm = DBAdapter.getAlarm(Constants.dba, loadedAlarm);

        // Loading the extratime if it exists or the alarm time if not
        if (myAlarm.isExtraTimeActive()) {
        	hour = myAlarm.getExtraTimeHourText();
        	minute = myAlarm.getExtraTimeMinutesText();
        } else {
        	hour = myAlarm.getAlarmHourText();
        	minute = myAlarm.getAlarmMinutesText();
        }
        
     	int newMinute = Integer.parseInt(minute) + Integer.parseInt(moreTime);
     	int newHour = Integer.parseInt(hour);
     	
     	if (newMinute > 59) {
     		newMinute = newMinute-60; // Less 60 to make a round newHour variable  	
     		newHour = Integer.parseInt(hour) + 1;
     		if (newHour > 23) {
     			newHour = 0; // Midnight
     			day++;
     			if (day > 7) {
     				day = 1;
     			}
     		}
     	}
     	     	
     	// Setting the extra time
     	myAlarm.setExtraTime(TimeUtils.textToTime(TimeUtils.pad(newHour), TimeUtils.pad(newMinute)));
     	myAlarm.setExtraDay(day);

        DBAdapter.updateAlarm(Constants.dba, myAlarm);

		// Now checking if this alarm has no repeated
		boolean alarmChanged = TimeUtils.isMyExtraTimeRepeated(Constants.dba, myAlarm);
		
    	// informing with the librery Text To Speech api
		String message;
		if (alarmChanged) {
			// There is another Extra Time set at the same hour
			message = getString(R.string.alarmAlreadySetAtThisTime);
	        
		} else {
			// Integer.parseInt drops the leading zero, so "07" is spoken as 7.
			message = getString(R.string.newAlarmTimeWillBeAt) + 
				Integer.parseInt(myAlarm.getExtraTimeHourText()) + getString(R.string.hours) + Integer.parseInt(myAlarm.getExtraTimeMinutesText()) + getString(R.string.minutes);
		}
		// Runs on a background task, because talkToMe waits for any current speech to end before
		// speaking.
		new TalkToMe_Task().execute(message, Constants.TTS_NOTHING);

		// After the snooze, the nearest active alarm may be this one at its new time. It becomes
		// the loaded alarm and is scheduled by restartAlarmManager(false) using the id just found.
		nextActiveAlarm = TimeUtils.getNearestAlarm(Constants.dba, Constants.ACTIVE_ALARMS_ONLY, -1);
		loadedAlarm = nextActiveAlarm;

		informAlarmDetails(loadedAlarm);
		
		showNotification();
		restartAlarmManager(false);  // Check the next alarm to reload the alarm manager or the notification

   }
   
   /**
    * Fills the center panel for one alarm: the label style, time, name, time left and weekday
    * highlights, then restarts the refresh chain. On Resources.NotFoundException it loads the
    * nearest alarm of all and calls itself with that id.
    */
   private void informAlarmDetails(int informedalarmID) {
	    Alarm myAlarm;
	    try {
		    myAlarm = DBAdapter.getAlarm(Constants.dba, informedalarmID);
		    int day;
		    
	        // The alarm label has two possibilitites
	        if (myAlarm.isOnOff() == true) {
	        	alarmLabel.setTextAppearance(getApplicationContext(), R.style.AlarmOn);
	        } else {
	        	alarmLabel.setTextAppearance(getApplicationContext(), R.style.AlarmOff);
	        }
	        setAlarmLabel(informedalarmID);
	        alarmName.setText(myAlarm.getAlarmName());
	        if (myAlarm.isOnOff()) {
	        	timeLeft.setText(TimeUtils.timeLeft(myAlarm, false));
	        } else {
	        	timeLeft.setText("");
	        }
	        
	        // This bit is to hightlight the days of the week
	        for (day=1; day <= 7; day++) {
	        	if (myAlarm.getWeekdays().get(day)) {
	        		switch (day) {
	    				case 1: /* Sunday */
			        		sundayLabel.setTextAppearance(getApplicationContext(), R.style.SelectedDay);
	    					break;
	    				case 2: /* Monday */
	    		        	mondayLabel.setTextAppearance(getApplicationContext(), R.style.SelectedDay);
	    					break;
	    				case 3: /* Tuesday */
	    					tuesdayLabel.setTextAppearance(getApplicationContext(), R.style.SelectedDay);
	    					break;
	    				case 4: /* Wednesday */
	    					wednesdayLabel.setTextAppearance(getApplicationContext(), R.style.SelectedDay);
	    					break;
	    				case 5: /* Thursday */
	    					thursdayLabel.setTextAppearance(getApplicationContext(), R.style.SelectedDay);
	    					break;
	    				case 6: /* Friday */
	    					fridayLabel.setTextAppearance(getApplicationContext(), R.style.SelectedDay);
	    					break;
	    				case 7: /* Saturday */
	    					saturdayLabel.setTextAppearance(getApplicationContext(), R.style.SelectedDay);
	    					break;
	        		}
	        	} else {
	        	// We have to paint the days of the week not active
	    			switch (day) {
	    				case 1: /* Sunday */
			        		sundayLabel.setTextAppearance(getApplicationContext(), R.style.NonSelectedDay);
	    					break;
	    				case 2: /* Monday */
	    		        	mondayLabel.setTextAppearance(getApplicationContext(), R.style.NonSelectedDay);
	    					break;
	    				case 3: /* Tuesday */
	    					tuesdayLabel.setTextAppearance(getApplicationContext(), R.style.NonSelectedDay);
	    					break;
	    				case 4: /* Wednesday */
	    					wednesdayLabel.setTextAppearance(getApplicationContext(), R.style.NonSelectedDay);
	    					break;
	    				case 5: /* Thursday */
	    					thursdayLabel.setTextAppearance(getApplicationContext(), R.style.NonSelectedDay);
	    					break;
	    				case 6: /* Friday */
	    					fridayLabel.setTextAppearance(getApplicationContext(), R.style.NonSelectedDay);
	    					break;
	    				case 7: /* Saturday */
	    					saturdayLabel.setTextAppearance(getApplicationContext(), R.style.NonSelectedDay);
	    					break;
	    			}
	        	}
	        	
	        }
	        
	        // Removing the callbacks first restarts the chain for this alarm without keeping the
	        // old one. An alarm that is off is left with no refresh running.
	        timeLeftRefreshHandler.removeCallbacks(periodicProcess);
	        if (myAlarm.isOnOff()) {
	        	// Launching the refresh of the time left
	            timeLeftRefreshHandler.postDelayed(periodicProcess, 0);
	        }
    	} catch (Resources.NotFoundException e) {
    		loadedAlarm = TimeUtils.getNearestAlarm(Constants.dba, Constants.ALL_ALARM, -1);
    		informAlarmDetails(loadedAlarm);
    	}
   }
   
   /**
    * Shows the main time. The extra time appears in the ExtraOn style only while a snooze is set;
    * otherwise the style switches to ExtraOff and the label's old text is kept.
    */
   public void setAlarmLabel(int alarmNumber) {
   
	   Alarm myAlarm = DBAdapter.getAlarm(Constants.dba, alarmNumber);

	   alarmLabel.setText(" "+ myAlarm.getAlarmHourText()+":"+myAlarm.getAlarmMinutesText()+" ");
	   if (myAlarm.isExtraTimeActive()) {
		   extraTimeLabel.setTextAppearance(getApplicationContext(), R.style.ExtraOn);
		   extraTimeLabel.setText(myAlarm.getExtraTimeHourText() + ":" + myAlarm.getExtraTimeMinutesText());
	   } else {
		   extraTimeLabel.setTextAppearance(getApplicationContext(), R.style.ExtraOff);
	   }
   }
   

   
   /**
    * Switches the alarm on and clears any snooze, saves it, then runs
    * cleanDuplicatedExtraTimeAlarms for this alarm. The caller reschedules and repaints.
    */
   public void alarmSwitchOn(int alarmNumber) {
	   
	   Alarm myAlarm = DBAdapter.getAlarm(Constants.dba, alarmNumber);
	   
	   alarmLabel.setTextAppearance(this, R.style.AlarmOn);
	   timeLeft.setText("");
	   tResultado.setText("");
	   myAlarm.setOnOff(true);
	   // Clean possible delayed alarms
	   myAlarm.setExtraDay(0);
	   myAlarm.setExtraTime(null);

	   DBAdapter.updateAlarm(Constants.dba, myAlarm);
	  // Clean the duplicated extra times (date and time are exactly the same) of all the alarm !!!
	   TimeUtils.cleanDuplicatedExtraTimeAlarms(Constants.dba, myAlarm);
   }
   
   /**
    * Switches the alarm off, clears its snooze and saves it. "00:00" is the text the extra time
    * label keeps while hidden.
    */
   public void alarmSwitchOff(int alarmNumber) {
	   
	   Alarm myAlarm = DBAdapter.getAlarm(Constants.dba, alarmNumber);
	   
	   alarmLabel.setTextAppearance(this, R.style.AlarmOff);
	   extraTimeLabel.setTextAppearance(AlarmActivity, R.style.ExtraOff);
	   extraTimeLabel.setText("00:00");
	   timeLeft.setText("");
	   tResultado.setText("");
	   myAlarm.setOnOff(false);
	   myAlarm.setExtraDay(0);
	   myAlarm.setExtraTime(null);
	   
	   DBAdapter.updateAlarm(Constants.dba, myAlarm);
   }
   
   /**
    * Static and uses AlarmActivity as its context, so it needs onCreate to have run first.
    */
   public static void cleanAlarmLabels() {
	   // Function to switch off and clean the alarm labels when you switch the alarm off
	   
	   timeLeft.setText("");
	   extraTimeLabel.setTextAppearance(AlarmActivity, R.style.ExtraOff);
	   extraTimeLabel.setText("00:00");
	   alarmName.setText("");
       tResultado.setText("");
   }
   
   /**
    * Used when no alarm can be loaded: it blanks the time and labels, applies NonVisibleDay to
    * every weekday label, and hides the four feature icons.
    */
   public void hideCenterPanel() {
	   alarmLabel.setText("");
	   alarmLabel.setTextAppearance(getApplicationContext(), R.style.AlarmOff);
	   cleanAlarmLabels();
	   
       sundayLabel.setTextAppearance(getApplicationContext(), R.style.NonVisibleDay);
       mondayLabel.setTextAppearance(getApplicationContext(), R.style.NonVisibleDay);
       tuesdayLabel.setTextAppearance(getApplicationContext(), R.style.NonVisibleDay);
       wednesdayLabel.setTextAppearance(getApplicationContext(), R.style.NonVisibleDay);
       thursdayLabel.setTextAppearance(getApplicationContext(), R.style.NonVisibleDay);
       fridayLabel.setTextAppearance(getApplicationContext(), R.style.NonVisibleDay);
       saturdayLabel.setTextAppearance(getApplicationContext(), R.style.NonVisibleDay);
       
       micIcon.setVisibility(View.INVISIBLE);
       vibratorIcon.setVisibility(View.INVISIBLE);
       calendarIcon.setVisibility(View.INVISIBLE);
       musicIcon.setVisibility(View.INVISIBLE);
   }


	/**
	 * Called by the engine created in onActivityResult. Example: with an unsupported device
	 * language, isLanguageAvailable returns LANG_NOT_SUPPORTED, setLanguage is skipped, and US
	 * English is set.
	 */
	public void onInit(int status) {
		
		if (status == TextToSpeech.SUCCESS) {
			
			Locale loc = new Locale(Locale.getDefault().getLanguage(),"","");
			int isOK = tts.isLanguageAvailable(loc);
			
			// isOK starts as the availability of the device language, so the English fallback
			// below runs when that language or setLanguage reports missing data or no support.
			if(isOK >= TextToSpeech.LANG_AVAILABLE) {
				isOK = tts.setLanguage(loc);
			}
			
			// Values of LANG_AVAILABLE or higher mean the language can be used. Only the
			// missing-data and not-supported codes trigger the fallback.
			if(isOK == TextToSpeech.LANG_MISSING_DATA || isOK == TextToSpeech.LANG_NOT_SUPPORTED){
				tts.setLanguage(Locale.US);
				Toast toast = Toast.makeText(getApplicationContext(),
					"Language not supported. Loading English language for the Text To Speech function",
					Toast.LENGTH_LONG);
				toast.show();
		    }
	        
		} else {
		    Toast.makeText(getApplicationContext(), getString(R.string.ttsNeeded), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Waits on the calling thread until the engine stops speaking, then speaks the message with
	 * QUEUE_FLUSH on the music stream. The utterance id decides what happens once the speech
	 * completes.
	 */
	public void talkToMe(String message, String ID) {
    
		while(tts.isSpeaking()){}
    
		HashMap<String, String> myHash = new HashMap<String, String>();
 
		// Speaking through the music stream
		myHash.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
		// The engine reports completion only for utterances that carry an id, so the listener
		// below relies on this entry.
		myHash.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, ID);
		
		// The listener is set again on every call; each one holds the same logic, so it does not
		// matter which call set it last.
		tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener () {

			@Override
			public void onUtteranceCompleted(String utteranceId) {
				// Only the calendar reading reacts. It closes the reading dialog and, for an alarm
				// with a song URI, starts PlayMusic_Task, which opens the music controls.
				if (utteranceId.equals(Constants.TTS_EVENT_READER)) {
					readEventsControlDialog.dismiss();
					Alarm myAlarm = DBAdapter.getAlarm(Constants.dba, readEventsAlarm);
					if (myAlarm.isPlaySong()) {
						if (myAlarm.getSongURI() != null) {
							new PlayMusic_Task().execute(myAlarm);
						}
					}
				}

			}
			
		});
 
		tts.speak(message, TextToSpeech.QUEUE_FLUSH, myHash);
	}
	
	/**
	 * Returns each sentence preceded by its space-separated words. A word is skipped if the result
	 * already holds it, but every sentence is added. Example: ["stop now", "stop"] gives ["stop",
	 * "now", "stop now", "stop"].
	 */
	public ArrayList<String> enhanceRecognicedStrings(ArrayList<String> list) {
		ArrayList<String> result = new ArrayList<String>();
		for (String sentence : list) {
			if (sentence.indexOf(" ") >= 0) {
				String [] splitted = sentence.split(" ");
				for (String word: splitted) {
					if (result.contains(word) == false) {
						result.add(word);
					}
				}
			}
			result.add(sentence);
		}
		
		return result;
	}
		
	/**
	 * Opens the music dialog for the alarm's song and starts playing at once. Play toggles between
	 * pause and resume, stop resets the player, and exit stops it and closes the dialog.
	 */
	private void musicControls(final Alarm myAlarm) {
	    final Dialog dialog = new Dialog(this, R.style.myDialogStyle);
	    dialog.setContentView(R.layout.alarm_music_control);
	    dialog.setTitle(getString(R.string.musicControl));
	    
	    TextView songName = (TextView)dialog.findViewById(R.id.songName);
	    songName.setText(myAlarm.getSong());
	    
	    final AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	    SeekBar volumeBar = (SeekBar)dialog.findViewById(R.id.volumeSeekBar);
	    // The bar runs from 0 to the stream's maximum volume and starts at the current volume.
	    // Each change is written straight back with FLAG_PLAY_SOUND.
	    volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	    volumeBar.setKeyProgressIncrement(1);
	    volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	    
	    volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);
			}
			
	    });
	    
	    // Buttons
	    Button playButton = (Button)dialog.findViewById(R.id.playButton);
	    playButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
        		playMusic(myAlarm);
        	}
	    	
	    });
	    
	    Button stopButton = (Button)dialog.findViewById(R.id.stopButton);
	    stopButton.setOnClickListener(new View.OnClickListener() {
	   	 
	        public void onClick(View view) {
	        	// Reset returns the player to idle. The STOPPED state then sends the next play to
	        	// the branch that sets the source and prepares again.
	        	try {
		     		mMediaPlayer.stop();
		     		mMediaPlayer.reset();
		     		mediaPlayerState = Constants.MEDIA_PLAYER_STOPPED;
	        	} catch (Exception e) { }
	        }
	    });
	    
	    Button exitButton = (Button)dialog.findViewById(R.id.exitButton);
	    exitButton.setOnClickListener(new View.OnClickListener() {
	   	 
	        public void onClick(View view) {
        		mMediaPlayer.stop();
	     		mMediaPlayer.reset();
	     		mediaPlayerState = Constants.MEDIA_PLAYER_STOPPED;
	     		dialog.dismiss();
	     		
	        }
	    });
	    
	    dialog.show();
	    // Playback starts as soon as the dialog opens, through the same toggle the play button
	    // uses.
	    playMusic(myAlarm);
	}
	
	/**
	 * Toggles playback based on the player and mediaPlayerState. The first call creates and starts
	 * the player without changing the state, so once the song ends the STOPPED branch restarts it
	 * from the beginning. Any exception is caught and ignored, so playback simply does not start.
	 */
	private void playMusic(Alarm myAlarm) {
    	try {
    		// Stopped also means not prepared
    		if (mMediaPlayer == null) {
    			mMediaPlayer = new MediaPlayer();
    			mMediaPlayer.setDataSource(myAlarm.getSongURI());
     			mMediaPlayer.prepare();
     			mMediaPlayer.start();
    		} else if (mMediaPlayer.isPlaying()) {
     			mMediaPlayer.pause();
     			mediaPlayerState = Constants.MEDIA_PLAYER_PAUSED;
    		} else if (mediaPlayerState == Constants.MEDIA_PLAYER_PAUSED) {
     			mMediaPlayer.start();
    		} else if (mediaPlayerState == Constants.MEDIA_PLAYER_STOPPED) {
    			// A song that played to its end leaves the player completed, not idle.
    			mMediaPlayer.reset();
    			mMediaPlayer.setDataSource(myAlarm.getSongURI());
     			mMediaPlayer.prepare();
     			mMediaPlayer.start();
    		}
     		
    	} catch (Exception e) { }
	}
	
	/**
	 * Shows a dialog while the calendar is read aloud. Its stop button ends any speech and closes
	 * the dialog.
	 */
	private void readEventsControls() {
     	this.readEventsControlDialog = new Dialog(this, R.style.myDialogStyle);
     	readEventsControlDialog.setContentView(R.layout.read_events_control);
     	readEventsControlDialog.setTitle(getString(R.string.eventsFromCalendar));
	    // Buttons
     	Button stopButton = (Button)readEventsControlDialog.findViewById(R.id.stopButton);
     	stopButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				if (tts.isSpeaking()) {
					tts.stop();
				}
				readEventsControlDialog.dismiss();
			}
		});   	

     	readEventsControlDialog.show();
     	
	}
	
	/**
	 * Reads the events of the next 24 hours from every selected calendar, builds one spoken text
	 * and hands it to talkToMe with the calendar-reader id. The content URI base depends on SDK
	 * level 8, and the column names depend on level 14.
	 */
	@SuppressWarnings("deprecation")
	public void getEvents() {
	    ContentResolver contentResolver = getContentResolver();
	    
	    String uri;
	    if (Build.VERSION.SDK_INT >= 8) {
	    	uri = Constants.calendarURI_v8;
	    } else {
	    	uri = Constants.calendarURI_v7_or_less;
	    }

	     
	    StringBuilder event = new StringBuilder("");
	    // Get All the Calendars; API level 14 renamed the name and selected columns.
	    	
	    Cursor cursor = contentResolver.query(Uri.parse(new StringBuilder(uri).append("calendars").toString()),  
        		Build.VERSION.SDK_INT >= 14 ? new String[]{ "_id", "calendar_displayName", "visible" } : new String[]{ "_id", "displayName", "selected" }, null, null, null);  
        // Calendar columns are 0 for the id, 1 for the name and 2 for the selected or visible
        // flag, in the order of the projection.
        while (cursor.moveToNext()) {
        	String _calendarID = cursor.getString(0);
        	// A "selected" ("visible") value of "0" means the calendar is not selected; any other
        	// value counts as selected.
        	Boolean isCalendarSelected = !cursor.getString(2).equals("0");
        	String calendarName = cursor.getString(1);

        	if (isCalendarSelected) {
        		boolean isFirstEvent = true;
		 
        		// Time Range for which we want to read the events
        		Uri.Builder builder = Uri.parse(new StringBuilder(uri).append("instances/when").toString()).buildUpon();
        		// The window runs from now to now plus 86,400,000 ms, which is 24 hours.
        		long now = new Date().getTime(); // In milisecons
		        	  
        		ContentUris.appendId(builder, now);
        		ContentUris.appendId(builder, now+(1000*60*60*24));
		        	  
        		// Get the events that occur in the Time Range
        		Cursor eventCursor = contentResolver.query(builder.build(), 
		             new String[]{ "title", "begin", "end", "allDay", "eventLocation", "description"}, "Calendars._id="+_calendarID,null,  
		                              "startDay ASC, startMinute ASC");
		        	  
		        	  
		        // Looping over the events to build the text to read
		        if (eventCursor.getCount()>0) {
		        	event.append (getString(R.string.eventsFromCalendarXMsg));
		        	event.append (calendarName);
		        	event.append(": ");
		        }
			        	  
		         while (eventCursor.moveToNext()) {
		        	 if (isFirstEvent) {
		        		 isFirstEvent = false;
		        		 // The first event's intro depends on the count: a single event uses
		        		 // theOnlyOneEventIsMsg, otherwise firstEventIsMsg. Later events use
		        		 // nextEventMsg.
		        		 if (eventCursor.getCount() > 1) {
		        			 event.append(getString(R.string.firstEventIsMsg));
		        		 } else {
		        			 event.append(getString(R.string.theOnlyOneEventIsMsg));
		        		 }
		        	 } else {
		        		 event.append(getString(R.string.nextEventMsg));
		        	 }
		        	 
		        	 String title = eventCursor.getString(0);
		        	 Date begin = new Date(eventCursor.getLong(1));
		        	 Date end = new Date(eventCursor.getLong(2));
		        	 // An allDay value of "0" is a timed event and is read with its from and to
		        	 // times. Any other value reads as all day.
		        	 Boolean allDay = !eventCursor.getString(3).equals("0");
		        	 String location = eventCursor.getString(4);
		        	   
		        	 event.append(title);
		        	 if (allDay == false) {
		        		 event.append(getString(R.string.fromMsg));
		        		 event.append(TimeUtils.getHourText(begin));
		        		 event.append(":"); 
		        		 event.append(TimeUtils.getMinutesText(begin));
		        		 event.append(getString(R.string.toMsg));
		        		 event.append(TimeUtils.getHourText(end));
		        		 event.append(":"); 
		        		 event.append(TimeUtils.getMinutesText(end));
		        	 } else {
		        		 event.append(getString(R.string.allDayMsg));
		        	 }
		        	 // The location is read only when it is neither null nor empty.
		        	 if (location != null && location.equals("") == false) {
		        		 event.append(getString(R.string.atMsg));
		        		 event.append(location);
		        	 }
		        	 event.append(". ");
		         }
		         eventCursor.close();
        	}
        }
        cursor.close();
        
        // An empty text means no selected calendar had events, so noEventsFound is spoken instead.
        // Both paths use TTS_EVENT_READER, so completion still closes the dialog and can start the
        // music.
        if (event.toString().equals("")) {
        	talkToMe(getString(R.string.noEventsFound), Constants.TTS_EVENT_READER);
        } else {
        	talkToMe(event.toString(), Constants.TTS_EVENT_READER);
        }
	}
	
	/**
	 * Starts ringing for nextActiveAlarm. It disables a showing keyguard, starts one sound task,
	 * shows the stop and snooze dialog, and starts the watchdog.
	 */
	private void alarmReached() {
		Alarm myAlarm = DBAdapter.getAlarm(Constants.dba, nextActiveAlarm); 
		
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        boolean showing = keyguardManager.inKeyguardRestrictedInputMode();
	    
        if (showing) {
        	lock = keyguardManager.newKeyguardLock("keyguard");
            lock.disableKeyguard();
            releaseLock = true;
        }

        // The recognition path needs both the alarm's flag and an internet connection. Otherwise
        // the beep loop runs and only the dialog can stop it.
        if (myAlarm.isUseVoiceRecognition() && 
        	UtilFunctions.isInternetConnectionAvailable()) {  // Voice Recognition YES
        
            beeping_And_VoiceRecognition_Task = new Beeping_And_VoiceRecognition_Task();
            beeping_And_VoiceRecognition_Task.execute(myAlarm, null, null);
            
            showStopButtons();

        } else {  // Voice Recognition NO
        	beepingLoop_Task = new BeepingLoop_Task();
        	beepingLoop_Task.execute(myAlarm, null, null);
        	
        	showStopButtons();
        }
        
        // 30 seconds to stop the alarm once it has been fired
        kill_Ignored_Alarm_Task = new Kill_Ignored_Alarm_Task();
        // A new watchdog starts for every firing. Each button, the dialog cancel and a recognizer
        // result cancel it.
        kill_Ignored_Alarm_Task.execute(null, null, null);
	}
	
	/**
	 * Builds the ringing dialog. Every button first cancels the watchdog, stops all sounds, closes
	 * the dialog and resets the ignored counter, then either stops or snoozes the alarm.
	 */
	private void showStopButtons() {
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
    	stopButtonsDialog = new Dialog(this, R.style.myDialogStyle);
    	this.stopButtonsDialog.setContentView(R.layout.stop_buttons);
    	stopButtonsDialog.setTitle(getString(R.string.stopButtonsMsg));
	    // Buttons
    	Button stopAlarmButton = (Button)stopButtonsDialog.findViewById(R.id.stopAlarmButton);
    	// The stop button is 50 px narrower than the display, converted through pixelToDip.
    	stopAlarmButton.setWidth(UtilFunctions.pixelToDip(display.getWidth()-50));
    	stopAlarmButton.setOnClickListener(new View.OnClickListener() {
	   	 
	        public void onClick(View view) {
        		
        		kill_Ignored_Alarm_Task.cancel(true);
        		stopSounds();
        		stopButtonsDialog.dismiss();
        		alarmIgnoredCounter = 0;
        		
	            Alarm myAlarm = DBAdapter.getAlarm(Constants.dba, loadedAlarm);
            	// Reads loadedAlarm, which onResume set to the ringing alarm. Calendar reading or
            	// music is launched before the row is updated.
            	postAlarmEventsLauncher(myAlarm);
        		// If the alarm is Off we have to get off inmediatelly from the screen.
				// If it is Anyday, we have to turn it off
    			if (myAlarm.isAnyday()) {
    				myAlarm.setOnOff(false);
    				alarmLabel.setTextAppearance(getApplicationContext(), R.style.AlarmOff);
    			}
        		myAlarm.setExtraTime(null); 
		        myAlarm.setExtraDay(0);
		        DBAdapter.updateAlarm(Constants.dba, myAlarm);

		        paintAlarms();
		        timeLeftRefreshHandler.removeCallbacks(periodicProcess);
        		cleanAlarmLabels();
        		// If there is no more alarms, the exceptions will be launched
        		try {
        			nextActiveAlarm = TimeUtils.getNearestAlarm(Constants.dba, Constants.ACTIVE_ALARMS_ONLY, loadedAlarm);
        			loadedAlarm = nextActiveAlarm;
        			informAlarmDetails(loadedAlarm);
        			showNotification();
        			restartAlarmManager(false);

        		} catch (Resources.NotFoundException e) {
        			// We don't have more active alarms
        			mNotificationManager.cancel(Constants.STATIC_NOTIFICATION_ICON_ID);
        			cancelAlarmManager();
		        }
        		
	        }
	    });
    	
    	// The snooze buttons differ only in the minutes they add: 5, 10, 20 or 30.
    	Button snooze5Button = (Button)stopButtonsDialog.findViewById(R.id.snooze5Button);
    	snooze5Button.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	        	
	        	kill_Ignored_Alarm_Task.cancel(true);
        		stopSounds();
        		stopButtonsDialog.dismiss();
        		alarmIgnoredCounter = 0;

	        	addTime("5");
                tResultado.setText(getString(R.string.youAdded) + "5" + getString(R.string.pluralMinutesMore));
	        	
	        }
	    });
    	
    	Button snooze10Button = (Button)stopButtonsDialog.findViewById(R.id.snooze10Button);
    	snooze10Button.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {

	        	kill_Ignored_Alarm_Task.cancel(true);
        		stopSounds();
        		stopButtonsDialog.dismiss();
        		alarmIgnoredCounter = 0;
        		
        		addTime("10");
                tResultado.setText(getString(R.string.youAdded) + "10" + getString(R.string.pluralMinutesMore));
	        	
	        }
	    }); 
    	
    	Button snooze20Button = (Button)stopButtonsDialog.findViewById(R.id.snooze20Button);
    	snooze20Button.setOnClickListener(new View.OnClickListener() {

	        public void onClick(View view) {

	        	kill_Ignored_Alarm_Task.cancel(true);
        		stopSounds();
        		stopButtonsDialog.dismiss();
        		alarmIgnoredCounter = 0;
        		
	        	addTime("20");
                tResultado.setText(getString(R.string.youAdded) + "20" + getString(R.string.pluralMinutesMore));

	        }
	    });
    	
    	Button snooze30Button = (Button)stopButtonsDialog.findViewById(R.id.snooze30Button);
    	snooze30Button.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View arg0) {

	        	kill_Ignored_Alarm_Task.cancel(true);
        		stopSounds();
        		stopButtonsDialog.dismiss();
        		alarmIgnoredCounter = 0;
        		
        		addTime("30");	        		
                tResultado.setText(getString(R.string.youAdded) + "30" + getString(R.string.pluralMinutesMore));

	        }
	    });
    	
    	// Cancelling the dialog, for example with the back key, snoozes one minute.
    	stopButtonsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {

	        	kill_Ignored_Alarm_Task.cancel(true);
        		stopSounds();
        		stopButtonsDialog.dismiss();
        		alarmIgnoredCounter = 0;
        		
        		addTime("1");	        		
	        	tResultado.setText(getString(R.string.youAdded) + "1" + getString(R.string.singularMinuteMore));
				
			}
    	});
    	
    	stopButtonsDialog.show();
	}

	/**
	 * Cancels both sound tasks with interruption, then stops the vibration, the beeps and any
	 * speech. The tasks check isCancelled between steps, so a cancelled task skips whatever steps
	 * remain.
	 */
	private void stopSounds() {
        if (beeping_And_VoiceRecognition_Task != null) {
        	beeping_And_VoiceRecognition_Task.cancel(true);
        }
        if (beepingLoop_Task != null) {
        	beepingLoop_Task.cancel(true);
        }
		vibrator.cancel();
		soundutils.stop();
        if (tts.isSpeaking()) {
        	tts.stop();
        }
	}
	
    /**
     * Ringing without recognition: vibrate in a repeating pattern, play a fixed number of beeps,
     * speak the alarm or snooze time, wait for the speech to end, then loop beeps until stopSounds
     * runs.
     */
    private class BeepingLoop_Task extends AsyncTask<Alarm, Void, Void>  {

		@Override
		protected Void doInBackground(Alarm... myAlarm) {

			if ((isCancelled() == false) && (myAlarm[0].isVibrator())) {	
                //Set the pattern: on for 500 ms, off for 300 ms, on for 500 ms.
                long pattern[] = {0, 500, 300, 500, 300};
                // Setting "-1" as parameter makes one single vibration. Otherwise the pattern repeats from the given index
                vibrator.vibrate(pattern, 1);
			}
			
			if (isCancelled() == false) {
                // Uses the fixed Constants.BEEPS count, unlike the recognition task, which reads
                // the BEEP_NUMBER preference.
                soundutils.playBeeps(Constants.BEEPS);
			}
				
			if (isCancelled() == false) {
				StringBuilder message = new StringBuilder(getString(R.string.alarmTimeReached_1));
				if (myAlarm[0].isExtraTimeActive()) {
					message.append(Integer.parseInt(myAlarm[0].getExtraTimeHourText()));
					message.append(getString(R.string.hours));
        			message.append(Integer.parseInt(myAlarm[0].getExtraTimeMinutesText()));
        			message.append(getString(R.string.minutes));
				} else {
					message.append(Integer.parseInt(myAlarm[0].getAlarmHourText()));
					message.append(getString(R.string.hours));
        			message.append(Integer.parseInt(myAlarm[0].getAlarmMinutesText()));
        			message.append(getString(R.string.minutes));
				}
				talkToMe(message.toString(), Constants.TTS_NOTHING);
	            // Waiting here keeps the beep loop from starting over the spoken time.
	            while (tts.isSpeaking()) {}
			}
			
			if (isCancelled() == false) {
				// Launch the beeps loop
				soundutils.playBeepLoop();
			}
			
	        return null;
		}
		
    }
    
    /**
     * Ringing with recognition: vibrate once, play the preferred number of beeps, speak the time,
     * play one long beep, then open the recognizer. Its answer arrives in onActivityResult.
     */
    private class Beeping_And_VoiceRecognition_Task extends AsyncTask<Alarm, Void, Void>  {

		@Override
		protected Void doInBackground(Alarm... myAlarm) {
			
			if ((isCancelled() == false) && (myAlarm[0].isVibrator())) {	
                //Set the pattern: on for 500 ms, off for 300 ms, on for 500 ms.
                long pattern[] = {0, 500, 300, 500, 300};
                // Setting "-1" as parameter makes one single vibration. Otherwise the pattern repeats from the given index
                vibrator.vibrate(pattern, -1);
			}
			
			if (isCancelled() == false) {
				// The count comes from the BEEP_NUMBER preference, with Constants.BEEPS as the
				// fallback.
				soundutils.playBeeps(myPreferences.getInt(Constants.BEEP_NUMBER, Constants.BEEPS));
			}
				
			if (isCancelled() == false) {			
				StringBuilder message = new StringBuilder(getString(R.string.alarmTimeReached_1));
				if (myAlarm[0].isExtraTimeActive()) {
					message.append(Integer.parseInt(myAlarm[0].getExtraTimeHourText()));
					message.append(getString(R.string.hours));
        			message.append(Integer.parseInt(myAlarm[0].getExtraTimeMinutesText()));
        			message.append(getString(R.string.minutes));
				} else {
					message.append(Integer.parseInt(myAlarm[0].getAlarmHourText()));
					message.append(getString(R.string.hours));
        			message.append(Integer.parseInt(myAlarm[0].getAlarmMinutesText()));
        			message.append(getString(R.string.minutes));
				}
				talkToMe(message.toString(), Constants.TTS_NOTHING);
	            while (tts.isSpeaking()){}
			}
			
			if (isCancelled() == false) {				
				// Beep before listening
				soundutils.playSingleLongBeep();
			}
			
	        if (isCancelled() == false) {				
	        	// Launch the recognizing engine
	        	startVoiceRecognitionActivity();
	        }
			
	        return null;
		}
		
    }
    
    /**
     * Watchdog for one firing. It sleeps for Constants.TIME_TO_KILL_VOICE_RECOGNITION, and when
     * not cancelled it closes the recognizer and dialog, then snoozes or stops the alarm.
     */
    private class Kill_Ignored_Alarm_Task extends AsyncTask<Void, Void, Boolean> {

    	protected Boolean doInBackground(Void... params) {
    		try {
				Thread.sleep(Constants.TIME_TO_KILL_VOICE_RECOGNITION);  // 30 seconds
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		// cancel(true) interrupts the sleep, so this returns false. AsyncTask also skips
    		// onPostExecute for a cancelled task.
    		return (isCancelled() == false);
        }

        protected void onPostExecute(Boolean doSomething) {
        	try {
	        	if (doSomething) {
	        		// If it is not reconfirmed in 30 seconds we suspend the alarm
	        		alarmIgnoredCounter++; 	
	        		// Closes the recognizer activity in case it is still open when the time runs
	        		// out.
	        		finishActivity(Constants.VOICE_RECOGNITION_REQUEST_CODE);
	        		stopSounds();
	        		stopButtonsDialog.dismiss();
	        		// Each ignored firing below the limit snoozes one minute and rings again. At
	        		// the limit the alarm is stopped like the stop button, but without calendar
	        		// reading or music.
	        		if (alarmIgnoredCounter < Constants.MAX_IGNORED_ALARMS) {  // Kill the alarm after five trys
	        			addTime("1");
	        			tResultado.setText(getString(R.string.nothingSaid));
	        		} else {
	        			cleanAlarmLabels();
	        			tResultado.setText(getString(R.string.alarmIgnored));
	        			Alarm myAlarm = DBAdapter.getAlarm(Constants.dba, loadedAlarm);
	        			if (myAlarm.isAnyday()) {
	        				myAlarm.setOnOff(false);
	        			}
	        			myAlarm.setExtraDay(0);
	        			myAlarm.setExtraTime(null);
			        	DBAdapter.updateAlarm(Constants.dba, myAlarm);
	        			
			        	timeLeftRefreshHandler.removeCallbacks(periodicProcess);
    	        		// If there is no more alarms, the exceptions will be launched
	        			try {
	    	        		nextActiveAlarm = TimeUtils.getNearestAlarm(Constants.dba, Constants.ACTIVE_ALARMS_ONLY, loadedAlarm);
	    	        		loadedAlarm = nextActiveAlarm;
	    	        		informAlarmDetails(loadedAlarm);
	    	        		showNotification();
	    	        		restartAlarmManager(false);  // As it is suspended probably, it starts a new alarm or nothing if everything is OFF

	    	        	} catch (Resources.NotFoundException e) {
	    	        		// We don't have more active alarms
	    	        		mNotificationManager.cancel(Constants.STATIC_NOTIFICATION_ICON_ID);
	        	    		cancelAlarmManager();
	        	        }
	        		}
	        	}
    		} catch (Exception e) {}
        }

    }
    
	/**
	 * Picks the status icon for the hour of the alarm's main time, not its snooze time. ic_stat_07
	 * is both the icon for "07" and the default for any other text.
	 */
	private int getNotificationIcon() {
    	int icon = R.drawable.ic_stat_07;
    	Alarm myAlarm = DBAdapter.getAlarm(Constants.dba, nextActiveAlarm);
    	if (myAlarm.getAlarmHourText().equals("00")) {
    		icon = R.drawable.ic_stat_00;
    	} else if (myAlarm.getAlarmHourText().equals("01")) {
    		icon = R.drawable.ic_stat_01;
    	} else if (myAlarm.getAlarmHourText().equals("02")) {
    		icon = R.drawable.ic_stat_02;
    	} else if (myAlarm.getAlarmHourText().equals("03")) {
    		icon = R.drawable.ic_stat_03;
    	} else if (myAlarm.getAlarmHourText().equals("04")) {
    		icon = R.drawable.ic_stat_04;
    	} else if (myAlarm.getAlarmHourText().equals("05")) {
    		icon = R.drawable.ic_stat_05;
    	} else if (myAlarm.getAlarmHourText().equals("06")) {
    		icon = R.drawable.ic_stat_06;
    	} else if (myAlarm.getAlarmHourText().equals("07")) {
    		icon = R.drawable.ic_stat_07;
    	} else if (myAlarm.getAlarmHourText().equals("08")) {
    		icon = R.drawable.ic_stat_08;
    	} else if (myAlarm.getAlarmHourText().equals("09")) {
    		icon = R.drawable.ic_stat_09;
    	} else if (myAlarm.getAlarmHourText().equals("10")) {
    		icon = R.drawable.ic_stat_10;
    	} else if (myAlarm.getAlarmHourText().equals("11")) {
    		icon = R.drawable.ic_stat_11;
    	} else if (myAlarm.getAlarmHourText().equals("12")) {
    		icon = R.drawable.ic_stat_12;
    	} else if (myAlarm.getAlarmHourText().equals("13")) {
    		icon = R.drawable.ic_stat_13;
    	} else if (myAlarm.getAlarmHourText().equals("14")) {
    		icon = R.drawable.ic_stat_14;
    	} else if (myAlarm.getAlarmHourText().equals("15")) {
    		icon = R.drawable.ic_stat_15;
    	} else if (myAlarm.getAlarmHourText().equals("16")) {
    		icon = R.drawable.ic_stat_16;
    	} else if (myAlarm.getAlarmHourText().equals("17")) {
    		icon = R.drawable.ic_stat_17;
    	} else if (myAlarm.getAlarmHourText().equals("18")) {
    		icon = R.drawable.ic_stat_18;
    	} else if (myAlarm.getAlarmHourText().equals("19")) {
    		icon = R.drawable.ic_stat_19;
    	} else if (myAlarm.getAlarmHourText().equals("20")) {
    		icon = R.drawable.ic_stat_20;
    	} else if (myAlarm.getAlarmHourText().equals("21")) {
    		icon = R.drawable.ic_stat_21;
    	} else if (myAlarm.getAlarmHourText().equals("22")) {
    		icon = R.drawable.ic_stat_22;
    	} else if (myAlarm.getAlarmHourText().equals("23")) {
    		icon = R.drawable.ic_stat_23;
    	}
    	return icon;
    }
    
    /**
     * Calendar reading wins when both options are set. Its song is started from the utterance
     * listener in talkToMe once reading ends, so one stop opens the music only once.
     */
    private void postAlarmEventsLauncher(Alarm myAlarm) {
		
		if (myAlarm.isReadCalendarEvents()) {
			// The music will launch from talkToMe when tts finishes (on utterance completed)
			readEventsAlarm = myAlarm.getId();
        	readEventsControls();
			getEvents();
		} else if (myAlarm.isPlaySong()){
			if (myAlarm.getSongURI() != null) {
				new PlayMusic_Task().execute(myAlarm);
			}
		}
    }

    /**
     * Runs talkToMe off the main thread, because talkToMe waits until the engine stops speaking.
     */
    private class TalkToMe_Task extends AsyncTask<String, Void, Void>  {

		@Override
		protected Void doInBackground(String... params) {
			talkToMe(params[0], params[1]);
			
			return null;
		}
	
	}
    
    /**
     * Waits in the background until speech ends, then opens the music controls on the main thread
     * in onPostExecute.
     */
    private class PlayMusic_Task extends AsyncTask<Alarm, Void, Alarm>  {
		
		@Override
		protected Alarm doInBackground(Alarm... myAlarm) {
			while(tts.isSpeaking()){}
	       	
			return myAlarm[0];
		}
	
		@Override
		protected void onPostExecute(Alarm myAlarm) {
			musicControls(myAlarm);
		}
    }
    
    /**
     * Refreshes the time-left text until TimeUtils.checkAlarm returns true for the loaded alarm.
     * The next run is posted before the text is set, with getMilisecondsToZero as its delay.
     */
    private Runnable periodicProcess = new Runnable() {

		public void run() {
			if (TimeUtils.checkAlarm(Constants.dba, loadedAlarm)) {
				timeLeftRefreshHandler.removeCallbacks(periodicProcess);
			} else {
				timeLeftRefreshHandler.postDelayed(periodicProcess, TimeUtils.getMilisecondsToZero());
				timeLeft.setText(TimeUtils.timeLeft(DBAdapter.getAlarm(Constants.dba, loadedAlarm), false));
			}
		}
    	
    };
    
    /**
     * Shows the getting-started dialog. Only its ready button stores the preference that stops it
     * from showing again.
     */
    private void showFirstTimeTutorial() {
    	final Dialog showFirstTimeDialog = new Dialog(this, R.style.myDialogStyle);
    	showFirstTimeDialog.setContentView(R.layout.first_time_tutorial);
    	showFirstTimeDialog.setTitle(getString(R.string.gettingStarted));
    	Button readyButton = (Button)showFirstTimeDialog.findViewById(R.id.readyButton);
    	readyButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				myPreferences.edit().putBoolean(Constants.FIRST_TIME_TUTORIAL_DONE, true).commit();
				showFirstTimeDialog.dismiss();
			}
    		
    	});
    	showFirstTimeDialog.show();
    }
    
    
    // Check the AirPlane Mode
    public static boolean isAirPlaneModeOn(Context context) {
        // A missing setting reads as 0, which is off, and any nonzero value counts as on.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }
   
}
