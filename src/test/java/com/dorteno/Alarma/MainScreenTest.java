/*
 * Robolectric tests of the main screen. Alarms are stored straight into the database, and the
 * screen is started with or without a passing speech-data check. The checks read its hour-slot
 * rows, MainActivity's static centre views, the notification, the scheduled AlarmManager alarm and
 * toasts. Clicks on rows and on the centre layout drive selection and switching.
 */
package com.dorteno.Alarma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dorteno.Alarma.AlarmSetup.Alarm;
import com.dorteno.Alarma.DAO.DBAdapter;
import com.dorteno.Alarma.Utils.Constants;
import com.dorteno.Alarma.Utils.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Jobs 1 to 4: the main screen opens, first start, selecting and switching alarms. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * The twelve hour slots, indexed by hour modulo 12: hours 0 and 12 share tableLayout12, and
	 * hour 13 goes to tableLayout1.
	 */
	private static final int[] SLOTS = {R.id.tableLayout12, R.id.tableLayout1, R.id.tableLayout2, R.id.tableLayout3, R.id.tableLayout4,
			R.id.tableLayout5, R.id.tableLayout6, R.id.tableLayout7, R.id.tableLayout8, R.id.tableLayout9, R.id.tableLayout10, R.id.tableLayout11};

	@Before
	public void setUp() {
		Device.setUp();
	}

	private static TableLayout slotOf(MainActivity main, Calendar at) {
		// For example, an alarm at 14:30 gives 14 % 12 = 2 and lands in tableLayout2.
		return (TableLayout) main.findViewById(SLOTS[at.get(Calendar.HOUR_OF_DAY) % 12]);
	}

	private static int dot(View row) {
		// The drawable resource the row's on/off dot was made from: green, red or orange.
		return shadowOf(row.findViewById(R.id.onOffImg).getBackground()).getCreatedFromResId();
	}

	private static Notification notification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The main screen's notification is looked up under id 1.
		return shadowOf(nm).getNotification(1);
	}

	/** The notification's "HH:MM (day)" for an alarm stored at that time. */
	private static String ticker(Calendar at, Alarm alarm) {
		// The label without its padding spaces, followed by the day of the alarm's next ring in
		// brackets.
		return Device.label(at).trim() + " (" + TimeUtils.dayNumber2String(alarm.getNextAlarmDay()) + ")";
	}

	@Test
	public void openListsAlarmsInTheirHourSlotsAndNotifiesTheNextActiveOne() {
		Calendar onAt = Device.inMinutes(125);
		// One alarm is on and two hours ahead, the other is off and two hours behind, so only the
		// first can be the next active one.
		Calendar offAt = Device.inMinutes(-125);
		Alarm on = Device.storeAlarm(onAt, true, "Work");
		Device.storeAlarm(offAt, false, "Gym");

		MainActivity main = Device.startMain().get();

		View onRow = slotOf(main, onAt).getChildAt(0);
		assertEquals(Device.label(onAt), ((TextView) onRow.findViewById(R.id.alarmTime)).getText().toString());
		assertEquals(R.drawable.android_status_green, dot(onRow));
		assertEquals(R.drawable.android_status_red, dot(slotOf(main, offAt).getChildAt(0)));
		assertEquals(Device.label(onAt), MainActivity.alarmLabel.getText().toString());
		assertEquals("Work", MainActivity.alarmName.getText().toString());
		// The centre's remaining time must match TimeUtils.timeLeft for the alarm.
		assertEquals(TimeUtils.timeLeft(on, false), MainActivity.timeLeft.getText().toString());

		Notification notification = notification();
		assertEquals(ticker(onAt, on), notification.tickerText);
		// The small icon is expected to be ic_stat_00 offset by the hour, for example ic_stat_00 +
		// 9 for an alarm at 9.
		assertEquals(R.drawable.ic_stat_00 + onAt.get(Calendar.HOUR_OF_DAY), notification.icon);
		// The speech engine exists only after the passing check that Device.startMain answers.
		assertNotNull(main.tts);
	}

	@Test
	public void failedSpeechCheckAsksToInstallTheVoiceData() {
		// Built without Device.startMain, so the speech check can be answered with a failure.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device.answer(main, TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, new Intent());

		assertNull(main.tts);
		assertEquals(main.getString(R.string.ttsNeeded), ShadowToast.getTextOfLatestToast());
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void gettingStartedShowsUntilReadyIsPressed() {
		MainActivity main = Device.startMain().get();
		Dialog tutorial = ShadowDialog.getLatestDialog();
		assertTrue(tutorial.isShowing());
		assertEquals(main.getString(R.string.gettingStarted), shadowOf(tutorial).getTitle());

		tutorial.findViewById(R.id.readyButton).performClick();
		assertFalse(tutorial.isShowing());

		// A second start must show no new tutorial: the latest dialog is still the one dismissed
		// above.
		Device.startMain();
		assertTrue(ShadowDialog.getLatestDialog() == tutorial);
	}

	@Test
	public void tappingARowShowsThatAlarmInTheCentre() {
		Calendar firstAt = Device.inMinutes(60);
		Calendar secondAt = Device.inMinutes(300);
		Device.storeAlarm(firstAt, false, "First");
		Alarm second = Device.storeAlarm(secondAt, false, "Second");
		MainActivity main = Device.startMain().get();
		assertEquals("First", MainActivity.alarmName.getText().toString());

		// Each row's view id is the alarm id plus 1000.
		main.findViewById(second.getId() + 1000).performClick();

		assertEquals(second.getId(), MainActivity.loadedAlarm);
		assertEquals(Device.label(secondAt), MainActivity.alarmLabel.getText().toString());
		assertEquals("Second", MainActivity.alarmName.getText().toString());
		TextView row = (TextView) main.findViewById(second.getId() + 1000).findViewById(R.id.alarmTime);
		// The selected row's time turns yellow.
		assertEquals(Color.parseColor("#FFEE44"), row.getCurrentTextColor());
	}

	@Test
	public void tappingTheCentreSwitchesTheAlarmOnAndOff() {
		Calendar at = Device.inMinutes(120);
		Alarm alarm = Device.storeAlarm(at, false, "Work");
		Calendar gymAt = Device.inMinutes(300);
		Alarm gym = Device.storeAlarm(gymAt, false, "Gym");
		MainActivity main = Device.startMain().get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		// Both alarms are stored off, so nothing is scheduled yet.
		assertNull(alarms.getNextScheduledAlarm());

		long before = System.currentTimeMillis();
		MainActivity.centerAlarmRelativeLayout.performClick();

		assertTrue(DBAdapter.getAlarm(Constants.dba, alarm.getId()).isOnOff());
		long due = alarms.peekNextScheduledAlarm().triggerAtTime;
		// The alarm was stored at whole minutes 120 ahead with its seconds dropped, so it falls
		// just under 120 minutes after before, inside this range.
		assertTrue(due > before + 118 * 60000 && due <= before + 120 * 60000);
		assertEquals(ticker(at, alarm), notification().tickerText);
		assertEquals(TimeUtils.timeLeft(alarm, false), MainActivity.timeLeft.getText().toString());

		MainActivity.centerAlarmRelativeLayout.performClick();

		assertFalse(DBAdapter.getAlarm(Constants.dba, alarm.getId()).isOnOff());
		// Switching off cancels the scheduled alarm.
		assertNull(alarms.getNextScheduledAlarm());

		main.findViewById(gym.getId() + 1000).performClick();
		// Work is off again, so once Gym is selected and switched on, the notification names Gym.
		MainActivity.centerAlarmRelativeLayout.performClick();

		assertEquals(ticker(gymAt, gym), notification().tickerText);
		assertEquals(R.drawable.ic_stat_00 + gymAt.get(Calendar.HOUR_OF_DAY), notification().getSmallIcon().getResId());
	}

	@Test
	public void withoutASpeechEngineSwitchingTurnsEveryAlarmOff() {
		Alarm alarm = Device.storeAlarm(Device.inMinutes(120), true, "Work");
		// The check is never answered, so the screen has no speech engine.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		MainActivity.centerAlarmRelativeLayout.performClick();

		assertEquals(main.getString(R.string.ttsNeeded), ShadowToast.getTextOfLatestToast());
		// The alarm that was stored on ends off.
		assertFalse(DBAdapter.getAlarm(Constants.dba, alarm.getId()).isOnOff());
	}
}
