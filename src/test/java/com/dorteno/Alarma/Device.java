/*
 * Static helpers shared by the test classes. setUp resets the app's static state and registers
 * content providers for the media library and the calendar before building a new DBAdapter.
 * storeAlarm writes an alarm straight to the database. answer hands a result to a screen's pending
 * startActivityForResult, and startMain uses it to pass the speech-data check.
 */
package com.dorteno.Alarma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;

import com.dorteno.Alarma.AlarmSetup.Alarm;
import com.dorteno.Alarma.DAO.DBAdapter;
import com.dorteno.Alarma.Utils.Constants;
import com.dorteno.Alarma.Utils.TimeUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

import devicestubs.CalendarProvider;
import devicestubs.MediaLibraryProvider;

/** The device's part in the start and the tests: its providers and its speech engine. */
public class Device {

	/** Registers the stand-ins for the media library and the calendar, and starts the app anew. */
	public static void setUp() {
		// Constants holds static state that outlives a test, so the adapter and the reached flag
		// are cleared first.
		Constants.dba = null;
		Constants.ALARM_REACHED = false;
		Robolectric.setupContentProvider(MediaLibraryProvider.class, MediaStore.AUTHORITY);
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		// Built after the providers are registered, on the test application.
		Constants.dba = new DBAdapter(RuntimeEnvironment.getApplication());
	}

	/** The real clock moved on by the given minutes. */
	public static Calendar inMinutes(int minutes) {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, minutes);
		return at;
	}

	/** Stores an alarm at that hour and minute on the given days (Calendar.SUNDAY...), any day with none. */
	public static Alarm storeAlarm(Calendar at, boolean on, String name, int... days) {
		Alarm alarm = new Alarm();
		// Hour and minute go through text and back, so 7:05 becomes "07" and "05"; the seconds are
		// dropped.
		alarm.setTime(TimeUtils.textToTime(TimeUtils.pad(at.get(Calendar.HOUR_OF_DAY)), TimeUtils.pad(at.get(Calendar.MINUTE))));
		// Index 0 is the any-day flag, set only when no day is given. The days use Calendar's day
		// constants as indexes.
		alarm.getWeekdays().set(0, days.length == 0);
		for (int day : days) {
			alarm.getWeekdays().set(day, true);
		}
		alarm.setOnOff(on);
		alarm.setAlarmName(name);
		alarm.setId(DBAdapter.addAlarm(Constants.dba, alarm));
		// Returns the alarm read back from the database, not the one built here.
		return DBAdapter.getAlarm(Constants.dba, alarm.getId());
	}

	/** " HH:MM " as the app writes an alarm's time. */
	public static String label(Calendar at) {
		// For example, 7:05 gives " 07:05 ".
		return " " + TimeUtils.pad(at.get(Calendar.HOUR_OF_DAY)) + ":" + TimeUtils.pad(at.get(Calendar.MINUTE)) + " ";
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the main screen and answers its speech-data check as an installed engine does. */
	public static ActivityController<MainActivity> startMain() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		answer(controller.get(), TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		return controller;
	}

	/** Hands the result of the activity that was started for the given action back to the screen. */
	public static void answer(Activity activity, String action, int resultCode, Intent result) {
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult request;
		// Requests are consumed in order, and any that do not match the action are dropped. If
		// none matches, the test fails.
		while ((request = shadow.getNextStartedActivityForResult()) != null) {
			if (action.equals(request.intent.getAction())) {
				shadow.receiveResult(request.intent, resultCode, result);
				// Runs what the result handler posted before the caller checks the screen.
				idle();
				return;
			}
		}
		throw new AssertionError("nothing was started for " + action);
	}
}
