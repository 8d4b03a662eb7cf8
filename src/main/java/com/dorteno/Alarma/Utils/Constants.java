package com.dorteno.Alarma.Utils;

import com.dorteno.Alarma.DAO.DBAdapter;

/**
 * Shared keys and values for the app. DEFAULT_STOP_WORD, ALARM_REACHED and dba are non-final
 * statics, so they act as app-wide mutable state.
 */
public class Constants {

	//--------------------------------------------------------------------------------------------------//
	// Constants
	//--------------------------------------------------------------------------------------------------//

	//Intent action used when the AlarmManager signals that an alarm has to be fired.
	public static final String ALARMMANAGER_FIRED = "com.dorteno.AlarmManagerFired";

	//Some messages given by the activities
	public static final String EDIT_MODE = "EDIT_MODE";
	public static final String ALARM_EDITED = "ALARM_EDITED";
	public static final String ADD_MODE = "ADD_MODE";
	public static final String ALARM_ADDED = "ALARM_ADDED";
	public static final String ALARM_DELETED = "ALARM_DELETED";
	public static final String ALL_ALARM = "ALL_ALARM";
	public static final String ACTIVE_ALARMS_ONLY = "ACTIVE_ALARMS_ONLY";
	public static final String INACTIVE_ALARMS_ONLY = "INACTIVE_ALARMS_ONLY";

	//Default stopWord for shutdown alarm
	public static String DEFAULT_STOP_WORD = "stop";
	
	public static final String FIRST_TIME_TUTORIAL_DONE = "firstTimeTutorial";
	
	public static final String MYPREFS = "myPreferences";
	public static final String BEEP_TYPE = "BEEP_TYPE";
	public static final String BEEP_NUMBER = "BEEP_NUMBER";
	
	/**
	 * These values are stored under LANGUAGE_SELECTED and passed to the recognizer as its
	 * language. StopWordActivity treats any stored value other than LOCALE_US as LOCALE_ES.
	 */
	public static final String LOCALE_US = "en-US";
	public static final String LOCALE_ES = "es";
	public static final String LANGUAGE_SELECTED = "LANGUAGE_SELECTED";

	//Spanish number words mapped to their digits
	public static final String uno     = "1";
	public static final String dos     = "2";
	public static final String tres    = "3";
	public static final String cuatro  = "4";
	public static final String cinco   = "5";
	public static final String seis    = "6";
	public static final String siete   = "7";
	public static final String ocho    = "8";
	public static final String nueve   = "9";
	public static final String diez    = "10";
	public static final String once    = "11";
	public static final String doce    = "12";
	public static final String trece   = "13";
	public static final String catorce = "14";
	public static final String quince  = "15";
	public static final String dieciseis  = "16";
	public static final String diecisiete = "17";
	public static final String dieciocho  = "18";
	public static final String diecinueve = "19";
	public static final String veinte     = "20";
	public static final String ventiuno   = "21";
	public static final String ventidos   = "22";
	public static final String ventitres  = "23";
	public static final String venticuatro= "24";
	public static final String venticinco = "25";
	public static final String ventiseis  = "26";
	public static final String ventisiete = "27";
	public static final String ventiocho  = "28";
	public static final String ventinueve = "29";
	public static final String treinta    = "30";

	public static boolean ALARM_REACHED = false;

	//How much time (in milliseconds) the voice recognition will be listening
	public static final int TIME_TO_KILL_VOICE_RECOGNITION = 30000;
	
	//Maximum consecutive ignored alarms
	public static final int MAX_IGNORED_ALARMS = 5;

	//-------------------------------------------------------------------------------//
	// Screen dimensions for adapting to the device properly
	//
	//  Low Density (120), 240x320, ~2.6"x3.5"
	//  Medium Density (160), 320x480, ~2"x3"
	//  High Density (240), 480x800, ~2"x3"
	//-------------------------------------------------------------------------------//
	public static final int LOW_DPI_STATUS_BAR_HEIGHT  = 19;
	/**
	 * Each height is the medium value scaled by density/160: 25 × 120/160 = 18.75, rounded to 19,
	 * and 25 × 240/160 = 37.5, rounded to 38.
	 */
	public static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	public static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	
	public static final int BEEPS = 3;
	public static final int TYPE = 1;

	//Max time (in milliseconds) a ringtone should be playing if it is not stopped earlier
	public static final int MAX_TIME_RINGING = 30000;
	
	//Time (in milliseconds) the screen stays on to recognize voice
	public static final int TIME_SCREEN_ON = 30000;
	
	//Uses for text to speech 
	public static final String TTS_NOTHING = "";
	public static final String TTS_HOUR_READER = "HOUR_READER";
	public static final String TTS_EVENT_READER = "EVENT_READER";
	
	//Id used as request code for identify voice recognition activated
	public static final int VOICE_RECOGNITION_REQUEST_CODE = 1111;
	
	//Id used as request code for identify text to speech activated
	public static final int TEXT_TO_SPEECH_CODE = 1112;

	//Ad unit id
	public static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	
	//-------------------------------------------------------------------------------//
	// Media Player Possible States
	//-------------------------------------------------------------------------------//
	public static final int MEDIA_PLAYER_STOPPED = 0;
	public static final int MEDIA_PLAYER_PLAYING = 1;
	public static final int MEDIA_PLAYER_PAUSED  = 2;

	//-------------------------------------------------------------------------------//
	// URI for calendar, different from v7 (or less) and v8
	//-------------------------------------------------------------------------------//
	public static final String calendarURI_v8 = "content://com.android.calendar/";
	public static final String calendarURI_v7_or_less = "content://calendar/";
	
	//-------------------------------------------------------------------------------//
	// ID of the notification for the static notification
	//-------------------------------------------------------------------------------//
	public static final int STATIC_NOTIFICATION_ICON_ID = 1;
	
	//-------------------------------------------------------------------------------//
	// Prefix and sufix for loading the manual in a localized way
	//-------------------------------------------------------------------------------//
	public static final String MANUAL_URL_PREFIX = "file:///android_asset/manual_";
	public static final String MANUAL_URL_SUFIX = ".html";
	
	//-------------------------------------------------------------------------------//
	// DataBase access object
	//-------------------------------------------------------------------------------//
	public static DBAdapter dba = null;
}
