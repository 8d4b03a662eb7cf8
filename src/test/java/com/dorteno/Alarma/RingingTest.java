/*
 * Robolectric tests of an alarm going off, from the scheduled broadcast through Checker to the
 * main screen's ringing dialog. They also cover what follows: beeps and speech, snoozes by button,
 * back or voice, an ignored alarm, reading the calendar, and the music player. The ringing runs on
 * an AsyncTask worker thread that sleeps, so setUp gives AsyncTask one visible thread, and
 * runUntil advances the main looper's clock while really sleeping so that thread can progress. The
 * media info provider records every source a player asks for, and only the song gets a length, so
 * only the song really plays. Most tests call ringing, then drive the dialogs and read the
 * database, MainActivity's static views, the speech shadow and AlarmManager.
 */
package com.dorteno.Alarma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.widget.SeekBar;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Jobs 9 to 14: the alarm reaching the screen, ringing, answers, the calendar and the music. */
@RunWith(RobolectricTestRunner.class)
public class RingingTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The path the song's player is given, which the media info provider matches.
	 */
	private static final String SONG = "/music/a.mp3";
	/**
	 * Filled from the worker thread and read from the test thread, hence a copy-on-write list.
	 */
	private final List<DataSource> played = new CopyOnWriteArrayList<>();
	/**
	 * The executor's one thread, kept so the tests can see when it sleeps and interrupt it.
	 */
	private Thread worker;
	/**
	 * Set by ringing or by a test's own startMain; bringBack and answer act on it.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() {
		Device.setUp();
		// AsyncTask's own serial executor, on one thread that the test can see sleeping.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor(r -> worker = new Thread(r)));
		// The host's player plays only a source whose length it is told: the song. The beeps are
		// only asked for, since their players are waited on from the worker thread.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// Every source a player asks about is recorded in the order asked, beeps included.
			played.add(source);
			// The song gets a length of 60000 ms and no preparation delay; anything else gets
			// null.
			return source.equals(DataSource.toDataSource(SONG)) ? new ShadowMediaPlayer.MediaInfo(60000, 0) : null;
		});
		// An alarm due this minute must not see the minute change under it.
		while (Calendar.getInstance().get(Calendar.SECOND) > 50) {
			// This waits at most about ten seconds of real time.
			sleep(500);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt of the test thread fails the test instead of being swallowed.
			throw new AssertionError(e);
		}
	}

	/** Lets the main looper's clock run, for players and speech, until the condition holds. */
	private void runUntil(BooleanSupplier condition) {
		// Up to 2000 rounds of 50 ms of looper time, about 100 seconds in all. The real 5 ms sleep
		// gives the worker thread a chance to run.
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(5);
		}
		// Fails the test if the condition never held.
		assertTrue(condition.getAsBoolean());
		// Drains anything the last step posted.
		Device.idle();
	}

	/** The 30 seconds that the watchdog sleeps go by. */
	private void thirtySecondsPass() {
		// The worker in TIMED_WAITING is taken as the watchdog asleep.
		runUntil(() -> worker != null && worker.getState() == Thread.State.TIMED_WAITING);
		// Interrupting ends that sleep at once, and the checks that follow expect the outcome of a
		// full wait.
		worker.interrupt();
		Device.idle();
	}

	/** The device's part: the scheduled broadcast starts Checker, which brings the main screen back. */
	private void alarmFires() {
		app.sendBroadcast(new Intent(Constants.ALARMMANAGER_FIRED));
		Device.idle();
		// The receiver only records the service start, so the test takes it here and runs Checker
		// by hand.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(Checker.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(Checker.class, service).create().startCommand(0, 1);
		Intent start = shadowOf(app).getNextStartedActivity();
		// Nothing is started when no alarm is due, as in the first test.
		if (start != null) {
			bringBack(start);
		}
	}

	/** A singleTask activity started again: paused, handed the intent, resumed. */
	private void bringBack(Intent start) {
		// The running main screen gets the intent through onNewIntent instead of a new instance
		// being built.
		main.pause().newIntent(start).resume();
	}

	/** Checker's signal for an alarm that is due again, as after a snooze. */
	private void reachedAgain() {
		// Sets Checker's flag directly and brings the screen back, skipping the broadcast and the
		// service.
		Constants.ALARM_REACHED = true;
		bringBack(new Intent(app, MainActivity.class));
	}

	private Alarm ringing(Calendar at, String name, int... options) {
		Alarm alarm = Device.storeAlarm(at, true, name);
		// Options are given as the setup screen's checkbox ids and mapped onto the stored alarm's
		// setters.
		for (int option : options) {
			if (option == R.id.vibratorCheck) alarm.setVibrator(true);
			if (option == R.id.useVoiceRecognitionCheck) alarm.setUseVoiceRecognition(true);
			if (option == R.id.readCalendarEventsCheck) alarm.setReadCalendarEvents(true);
			if (option == R.id.playSongCheck) {
				alarm.setPlaySong(true);
				alarm.setSong("Abba - a.mp3");
				alarm.setSongURI(SONG);
			}
		}
		// storeAlarm takes no options, so the alarm is updated once they are set.
		DBAdapter.updateAlarm(Constants.dba, alarm);
		main = Device.startMain();
		// Callers pass the current minute, so the fired alarm is due and brings the main screen
		// back ringing.
		alarmFires();
		return alarm;
	}

	private static Dialog stopDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The stop button marks the ringing dialog.
		assertNotNull(dialog.findViewById(R.id.stopAlarmButton));
		return dialog;
	}

	private static ShadowTextToSpeech speech() {
		// Reads the last TextToSpeech built, which is the main screen's.
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	private static String spokenTime(Calendar at) {
		// Hour and minute are not padded, so 7:05 is spoken as "Wake up. It is 7 hours 5 minutes".
		return "Wake up. It is " + at.get(Calendar.HOUR_OF_DAY) + " hours " + at.get(Calendar.MINUTE) + " minutes";
	}

	private AlarmManager alarmManager() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	@Test
	public void checkerSchedulesItsNextCheckOrBringsBackTheDueAlarm() {
		Device.storeAlarm(Device.inMinutes(120), true, "Later");
		main = Device.startMain();
		ShadowAlarmManager alarms = shadowOf(alarmManager());
		alarms.getNextScheduledAlarm();  // takes the main screen's own schedule, leaving Checker's to check
		long before = System.currentTimeMillis();

		alarmFires();

		// The alarm is two hours off, so Checker does not mark it reached.
		assertFalse(Constants.ALARM_REACHED);
		long due = alarms.getNextScheduledAlarm().triggerAtTime;
		// Checker's next check is set at the alarm's time, between 118 and 120 minutes from
		// before.
		assertTrue(due > before + 118 * 60000 && due <= before + 120 * 60000);

		Alarm alarm = Device.storeAlarm(Device.inMinutes(0), true, "Now");
		main = Device.startMain();
		// A date change also starts Checker.
		app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
		Device.idle();
		Robolectric.buildService(Checker.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

		// Checker holds a wake lock once an alarm is due.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
		assertTrue(Constants.ALARM_REACHED);
		bringBack(start);
		assertEquals(alarm.getId(), MainActivity.loadedAlarm);
		stopDialog();
	}

	@Test
	public void ringingBeepsSpeaksAndLoopsUntilStop() {
		// The main screen is not started yet, so the preferences are opened here to store beep
		// type 4 before the alarm rings.
		MainActivity.myPreferences = app.getSharedPreferences(Constants.MYPREFS, Context.MODE_PRIVATE);
		MainActivity.myPreferences.edit().putInt(Constants.BEEP_TYPE, 4).commit();
		Calendar at = Device.inMinutes(0);
		Calendar laterAt = Device.inMinutes(180);
		Alarm later = Device.storeAlarm(laterAt, true, "Later");
		Alarm alarm = ringing(at, "Now", R.id.vibratorCheck);

		// Waits for the spoken time and for the worker to be asleep again after the beeps.
		runUntil(() -> speech().getSpokenTextList().contains(spokenTime(at)) && worker.getState() == Thread.State.TIMED_WAITING);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[]{0, 500, 300, 500, 300}, shadowOf(vibrator).getPattern());
		// Repeat index 1 loops the pattern from its second entry.
		assertEquals(1, shadowOf(vibrator).getRepeat());
		DataSource beep = DataSource.toDataSource(app, Uri.parse("android.resource://com.dorteno.Alarma/" + R.raw.beep_4));
		// Beep type 4 is played from raw beep_4, twice, with no beep count stored.
		assertEquals(Arrays.asList(beep, beep), played);
		stopDialog().findViewById(R.id.stopAlarmButton).performClick();

		assertTrue(shadowOf(vibrator).isCancelled());
		Alarm stopped = DBAdapter.getAlarm(Constants.dba, alarm.getId());
		assertFalse(stopped.isOnOff());
		assertFalse(stopped.isExtraTimeActive());
		// Stop turns this alarm off, and the later one becomes the next active alarm.
		assertEquals(later.getId(), MainActivity.nextActiveAlarm);
		assertEquals(Device.label(laterAt), MainActivity.alarmLabel.getText().toString());
		long due = shadowOf(alarmManager()).getNextScheduledAlarm().triggerAtTime;
		// Rescheduled for the later alarm, three hours ahead.
		assertTrue(due > System.currentTimeMillis() + 177 * 60000);
	}

	@Test
	public void snoozeButtonsAndBackSetTheSnoozeTimePastMidnight() {
		Calendar at = Device.inMinutes(0);
		at.set(Calendar.HOUR_OF_DAY, 23);
		// Set to 23:58 on the current day, so every snooze crosses midnight.
		at.set(Calendar.MINUTE, 58);
		Alarm alarm = Device.storeAlarm(at, true, "Late");
		main = Device.startMain();
		int[] buttons = {R.id.snooze5Button, R.id.snooze10Button, R.id.snooze20Button, R.id.snooze30Button};
		// Snoozes add onto the previous snooze time: 23:58 + 5 = 00:03, + 10 = 00:13, + 20 =
		// 00:33, + 30 = 01:03.
		String[] snoozes = {"00:03", "00:13", "00:33", "01:03"};
		for (int i = 0; i < buttons.length; i++) {
			reachedAgain();
			stopDialog().findViewById(buttons[i]).performClick();
			// Waits for the spoken snooze time. It is cleared at the end of each round, so the
			// next round waits for new speech.
			runUntil(() -> speech().getLastSpokenText() != null && speech().getLastSpokenText().startsWith("The alarm will ring again"));
			Alarm snoozed = DBAdapter.getAlarm(Constants.dba, alarm.getId());
			assertEquals(snoozes[i], snoozed.getExtraTimeHourText() + ":" + snoozed.getExtraTimeMinutesText());
			if (i == 0) {
				// The first snooze falls on the next day: getWeekDay % 7 + 1 turns 7 into 1 and
				// any other day into the one after it.
				assertEquals(TimeUtils.getWeekDay() % 7 + 1, snoozed.getExtraDay());
			}
			assertTrue(snoozed.isOnOff());
			speech().clearLastSpokenText();
		}
		assertEquals("The alarm will ring again at 1 hours 3 minutes", speech().getSpokenTextList().get(speech().getSpokenTextList().size() - 1));
		assertEquals("01:03", MainActivity.extraTimeLabel.getText().toString());
		// Pausing and resuming redraws the rows, where the snoozed alarm's dot is orange.
		main.pause().resume();
		assertEquals(R.drawable.android_status_orange, shadowOf(main.get().findViewById(alarm.getId() + 1000).findViewById(R.id.onOffImg).getBackground()).getCreatedFromResId());

		reachedAgain();
		// Cancelling the ringing dialog snoozes one more minute, so 01:03 becomes 01:04.
		stopDialog().cancel();
		Device.idle();
		Alarm snoozed = DBAdapter.getAlarm(Constants.dba, alarm.getId());
		assertEquals("01:04", snoozed.getExtraTimeHourText() + ":" + snoozed.getExtraTimeMinutesText());
		assertEquals("You added 1 minute more", MainActivity.tResultado.getText().toString());
	}

	/** Rings an alarm with voice recognition and waits for the recognizer to be started. */
	private Intent listening(Activity activity) {
		runUntil(() -> {
			// Peeks rather than takes, so answer can still find the request.
			org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
			return request != null && RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(request.intent.getAction());
		});
		return shadowOf(activity).peekNextStartedActivityForResult().intent;
	}

	private void answer(int resultCode, String... heard) {
		Intent result = new Intent();
		// The phrases go in EXTRA_RESULTS, one string per recognized phrase.
		result.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(heard)));
		Device.answer(main.get(), RecognizerIntent.ACTION_RECOGNIZE_SPEECH, resultCode, result);
	}

	@Test
	public void voiceRecognitionSnoozesTheMinutesHeard() {
		Calendar at = Device.inMinutes(0);
		Alarm alarm = ringing(at, "Now", R.id.useVoiceRecognitionCheck);

		Intent recognizer = listening(main.get());
		// The recognizer is asked for en-US here.
		assertEquals("en-US", recognizer.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertTrue(speech().getSpokenTextList().contains(spokenTime(at)));
		// After "add 5 minutes" is heard, the snooze is the alarm's minute plus 5.
		answer(Activity.RESULT_OK, "add 5 minutes");

		Alarm snoozed = DBAdapter.getAlarm(Constants.dba, alarm.getId());
		Calendar expected = (Calendar) at.clone();
		expected.add(Calendar.MINUTE, 5);
		assertEquals(Device.label(expected).trim(), snoozed.getExtraTimeHourText() + ":" + snoozed.getExtraTimeMinutesText());
		assertEquals("You added 5 minutes more", MainActivity.tResultado.getText().toString());
		// The ringing dialog is closed after the snooze.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void voiceRecognitionStopWordsOtherWordsAndErrors() {
		Alarm alarm = ringing(Device.inMinutes(0), "Now", R.id.useVoiceRecognitionCheck);

		listening(main.get());
		// A network error shows the networkNotFound toast, and the test then lets the 30 seconds
		// pass before ringing again.
		answer(RecognizerIntent.RESULT_NETWORK_ERROR);
		assertEquals(main.get().getString(R.string.networkNotFound), ShadowToast.getTextOfLatestToast());
		thirtySecondsPass();
		reachedAgain();
		listening(main.get());
		answer(RecognizerIntent.RESULT_NO_MATCH);
		assertEquals(main.get().getString(R.string.noResultsFound), ShadowToast.getTextOfLatestToast());
		thirtySecondsPass();

		reachedAgain();
		listening(main.get());
		// Neither phrase is understood, so the result says so and the alarm stays snoozed.
		answer(Activity.RESULT_OK, "good morning", "31");
		assertEquals(main.get().getString(R.string.noUnderstand), MainActivity.tResultado.getText().toString());
		assertTrue(DBAdapter.getAlarm(Constants.dba, alarm.getId()).isExtraTimeActive());

		reachedAgain();
		listening(main.get());
		// One result is enough: "Stop" among the phrases turns the alarm off and leaves nothing
		// scheduled.
		answer(Activity.RESULT_OK, "please", "Stop");
		Alarm stopped = DBAdapter.getAlarm(Constants.dba, alarm.getId());
		assertFalse(stopped.isOnOff());
		assertFalse(stopped.isExtraTimeActive());
		assertNull(shadowOf(alarmManager()).getNextScheduledAlarm());
	}

	@Test
	public void anIgnoredAlarmSnoozesAMinuteAndStopsTheFifthTime() {
		Alarm alarm = ringing(Device.inMinutes(0), "Now");
		// Each round is a full 30 seconds of silence; rounds 2 to 5 start from Checker's flag, as
		// after a snooze.
		for (int time = 1; time <= 5; time++) {
			if (time > 1) {
				reachedAgain();
			}
			thirtySecondsPass();
			runUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
			// The first four silences leave the alarm snoozed with nothingSaid shown; the fifth
			// turns it off as ignored.
			if (time < 5) {
				assertEquals(main.get().getString(R.string.nothingSaid), MainActivity.tResultado.getText().toString());
				assertTrue(DBAdapter.getAlarm(Constants.dba, alarm.getId()).isExtraTimeActive());
			}
		}
		assertEquals(main.get().getString(R.string.alarmIgnored), MainActivity.tResultado.getText().toString());
		assertFalse(DBAdapter.getAlarm(Constants.dba, alarm.getId()).isOnOff());
	}

	/**
	 * Event columns as the calendar provider names them; allDay 0 makes a timed event.
	 */
	private static void addEvent(long calendar, String title, long begin, long end, String location) {
		ContentValues event = new ContentValues();
		event.put("calendar_id", calendar);
		event.put("title", title);
		event.put("begin", begin);
		event.put("end", end);
		event.put("allDay", 0);
		event.put("eventLocation", location);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), event);
	}

	private static long addCalendar(String name, int selected) {
		ContentValues calendar = new ContentValues();
		calendar.put("calendar_displayName", name);
		// visible 1 marks a calendar that is read, and 0 marks one that is hidden.
		calendar.put("visible", selected);
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.android.calendar/calendars"), calendar);
		// The new calendar's id is the last segment of the returned row URI.
		return Long.parseLong(uri.getLastPathSegment());
	}

	@Test
	public void afterStopTheNextDaysEventsAreReadThenTheSongPlays() {
		long work = addCalendar("Work", 1);
		long hidden = addCalendar("Hidden", 0);
		Calendar meeting = Device.inMinutes(120);
		Calendar meetingEnd = Device.inMinutes(180);
		// Meeting is two hours ahead and Lunch an hour after it; one more event is a week later,
		// and one is in the hidden calendar.
		addEvent(work, "Lunch", meeting.getTimeInMillis() + 3600000, meetingEnd.getTimeInMillis() + 3600000, "");
		addEvent(work, "Meeting", meeting.getTimeInMillis(), meetingEnd.getTimeInMillis(), "Room 1");
		addEvent(work, "Next week", meeting.getTimeInMillis() + 7 * 86400000L, meetingEnd.getTimeInMillis() + 7 * 86400000L, "");
		addEvent(hidden, "Secret", meeting.getTimeInMillis(), meetingEnd.getTimeInMillis(), "");
		Device.storeAlarm(Device.inMinutes(120), true, "Later");  // loaded once Stop is pressed
		ringing(Device.inMinutes(0), "Now", R.id.readCalendarEventsCheck, R.id.playSongCheck);

		stopDialog().findViewById(R.id.stopAlarmButton).performClick();
		Dialog events = ShadowDialog.getLatestDialog();
		assertNotNull(events.findViewById(R.id.stopButton));
		String read = speech().getLastSpokenText();
		String time = Device.label(meeting).trim() + " to " + Device.label(meetingEnd).trim();
		// Events are read in order of start, so Meeting comes first although Lunch was added
		// first.
		assertTrue(read, read.startsWith("Events from the calendar Work: The first event is Meeting from " + time + " at Room 1. The next event is Lunch from "));
		// The week-later event and the hidden calendar's event are left out.
		assertFalse(read, read.contains("Secret") || read.contains("Next week"));

		// Once the reading ends, the events dialog closes and the music dialog with the song's
		// name opens.
		runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.songName) != null);
		assertFalse(events.isShowing());
		assertEquals("Abba - a.mp3", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.songName)).getText().toString());
	}

	@Test
	public void withNoEventsThatIsSaidAndStopCutsTheReading() {
		ringing(Device.inMinutes(0), "Now", R.id.readCalendarEventsCheck);
		stopDialog().findViewById(R.id.stopAlarmButton).performClick();
		// With no calendars at all, only noEventsFound is spoken.
		assertEquals(main.get().getString(R.string.noEventsFound), speech().getLastSpokenText());
		Dialog events = ShadowDialog.getLatestDialog();
		events.findViewById(R.id.stopButton).performClick();
		assertFalse(events.isShowing());
	}

	@Test
	public void musicControlsPlayPauseStopAndSetTheVolume() {
		ringing(Device.inMinutes(0), "Now", R.id.playSongCheck);
		stopDialog().findViewById(R.id.stopAlarmButton).performClick();
		runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.songName) != null);
		Dialog music = ShadowDialog.getLatestDialog();
		// The player is read from MainActivity's private mMediaPlayer field.
		MediaPlayer player = ReflectionHelpers.getField(main.get(), "mMediaPlayer");
		assertEquals(DataSource.toDataSource(SONG), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());

		// The play button toggles: playing pauses, and paused plays.
		music.findViewById(R.id.playButton).performClick();
		assertFalse(player.isPlaying());
		music.findViewById(R.id.playButton).performClick();
		assertTrue(player.isPlaying());

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		SeekBar volume = (SeekBar) music.findViewById(R.id.volumeSeekBar);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
		// Moving the bar sets the music stream's volume directly.
		volume.setProgress(3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		music.findViewById(R.id.stopButton).performClick();
		assertFalse(player.isPlaying());
		// Play after stop starts the song again.
		music.findViewById(R.id.playButton).performClick();
		assertTrue(player.isPlaying());
		// Exit stops the song and closes the dialog.
		music.findViewById(R.id.exitButton).performClick();
		assertFalse(player.isPlaying());
		assertFalse(music.isShowing());
	}
}
