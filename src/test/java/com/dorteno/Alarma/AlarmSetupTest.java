/*
 * Robolectric tests of the alarm setup screen as it is reached from the main screen. open clicks a
 * main-screen button and builds AlarmSetupActivity from the intent that click started, and the
 * test then fills or changes the form. back checks that the screen finished itself and resumes the
 * main screen. Results are read from the database through DBAdapter and from MainActivity's static
 * labels and loadedAlarm. One main screen serves a whole test, so each open must be followed by
 * back before the next open, except where the screen is expected to stay open.
 */
package com.dorteno.Alarma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dorteno.Alarma.AlarmSetup.Alarm;
import com.dorteno.Alarma.AlarmSetup.AlarmSetupActivity;
import com.dorteno.Alarma.DAO.DBAdapter;
import com.dorteno.Alarma.Utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

/** Jobs 5 to 8: adding, editing and deleting alarms, and picking a song. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSetupTest {

	/**
	 * Created by the first open in each test. JUnit makes a new test object per test, so this
	 * starts null every time.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() {
		Device.setUp();
	}

	/** Presses a main-screen button and opens the setup screen that it starts. */
	private ActivityController<AlarmSetupActivity> open(int button) {
		if (main == null) {
			main = Device.startMain();
		}
		main.get().findViewById(button).performClick();
		// The main screen is paused, as it would be when the setup screen covers it.
		main.pause();
		// getNextStartedActivity takes the intent the click started, so the setup screen sees the
		// same extras it would get from the main screen.
		return Robolectric.buildActivity(AlarmSetupActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
	}

	/** Closes the setup screen and brings the main screen back. */
	private void back(ActivityController<AlarmSetupActivity> setup) {
		// Holds only after save, cancel or delete has made the screen call finish.
		assertTrue(setup.get().isFinishing());
		setup.pause().stop().destroy();
		// The label checks that follow read the main screen as it stands after this resume.
		main.resume();
	}

	private static void fill(AlarmSetupActivity setup, int hour, int minute, String name, int... checks) {
		TimePicker picker = (TimePicker) setup.findViewById(R.id.timePicker);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
		((EditText) setup.findViewById(R.id.alarmNameEditText)).setText(name);
		for (int check : checks) {
			// Each id is clicked once, which toggles it, so a box that is already checked ends up
			// unchecked.
			setup.findViewById(check).performClick();
		}
	}

	@Test
	public void addStoresANewAlarmOffAndSelectsIt() {
		ActivityController<AlarmSetupActivity> setup = open(R.id.addAlarmButton);
		fill(setup.get(), 7, 5, "Work", R.id.cbMonday, R.id.cbFriday, R.id.vibratorCheck, R.id.useVoiceRecognitionCheck, R.id.readCalendarEventsCheck);
		setup.get().findViewById(R.id.saveButton).performClick();
		back(setup);

		ArrayList<Alarm> alarms = DBAdapter.getAlarms(Constants.dba, null);
		assertEquals(1, alarms.size());
		Alarm alarm = alarms.get(0);
		// Hour 7 and minute 5 are stored and read back zero-padded as "07:05".
		assertEquals("07:05", alarm.getAlarmHourText() + ":" + alarm.getAlarmMinutesText());
		assertEquals("Work", alarm.getAlarmName());
		assertTrue(alarm.getWeekdays().get(Calendar.MONDAY) && alarm.getWeekdays().get(Calendar.FRIDAY));
		assertFalse(alarm.isAnyday() || alarm.getWeekdays().get(Calendar.TUESDAY));
		assertTrue(alarm.isVibrator() && alarm.isUseVoiceRecognition() && alarm.isReadCalendarEvents());
		// A new alarm is stored switched off and with no song.
		assertFalse(alarm.isPlaySong() || alarm.isOnOff());
		assertEquals(alarm.getId(), MainActivity.loadedAlarm);
		// The centre label wraps the time in one space on each side, as Device.label does.
		assertEquals(" 07:05 ", MainActivity.alarmLabel.getText().toString());

		setup = open(R.id.addAlarmButton);
		setup.get().findViewById(R.id.cancelButton).performClick();
		back(setup);
		// Cancel stores nothing, so the count stays at the one saved above.
		assertEquals(1, DBAdapter.getAlarmCount(Constants.dba));
	}

	@Test
	public void theSameTimeAndDaysTwiceIsRefused() {
		Calendar at = Device.inMinutes(0);
		// Stored with no days, so it rings any day. The new form below checks no day either, so it
		// has the same time and the same days.
		Device.storeAlarm(at, false, "Any");
		ActivityController<AlarmSetupActivity> setup = open(R.id.addAlarmButton);
		fill(setup.get(), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), "Again");

		setup.get().findViewById(R.id.saveButton).performClick();

		assertEquals(setup.get().getString(R.string.alarmRepeatedMsg), ShadowToast.getTextOfLatestToast());
		// The refused screen stays open, so the test ends without back.
		assertFalse(setup.get().isFinishing());
		assertEquals(1, DBAdapter.getAlarmCount(Constants.dba));
	}

	@Test
	public void editLoadsTheFieldsAndSaveUpdates() {
		Alarm stored = Device.storeAlarm(Device.inMinutes(60), true, "Work", Calendar.TUESDAY);
		ActivityController<AlarmSetupActivity> setup = open(R.id.editAlarmButton);
		AlarmSetupActivity screen = setup.get();
		assertEquals("Work", ((EditText) screen.findViewById(R.id.alarmNameEditText)).getText().toString());
		assertTrue(((CheckBox) screen.findViewById(R.id.cbTuesday)).isChecked());
		assertEquals(Integer.parseInt(stored.getAlarmHourText()), (int) ((TimePicker) screen.findViewById(R.id.timePicker)).getCurrentHour());
		assertTrue(screen.findViewById(R.id.deleteButton).isEnabled());

		// Tuesday was stored checked, so clicking cbTuesday clears it, while Sunday becomes
		// checked.
		fill(screen, 6, 30, "Gym", R.id.cbTuesday, R.id.cbSunday);
		// A visit to the stop word screen keeps the changes.
		screen.findViewById(R.id.as_gotoStopWordButton).performClick();
		// The full stop and restart must not reset the form before save.
		setup.pause().stop().restart().start().resume();
		screen.findViewById(R.id.saveButton).performClick();
		back(setup);

		Alarm alarm = DBAdapter.getAlarm(Constants.dba, stored.getId());
		assertEquals("Gym", alarm.getAlarmName());
		assertEquals("06:30", alarm.getAlarmHourText() + ":" + alarm.getAlarmMinutesText());
		assertTrue(alarm.getWeekdays().get(Calendar.SUNDAY));
		assertFalse(alarm.getWeekdays().get(Calendar.TUESDAY));
		assertEquals(" 06:30 ", MainActivity.alarmLabel.getText().toString());
	}

	@Test
	public void deleteAsksAndTheNextAlarmIsSelected() {
		Alarm first = Device.storeAlarm(Device.inMinutes(60), false, "First");
		Alarm next = Device.storeAlarm(Device.inMinutes(120), false, "Next");
		ActivityController<AlarmSetupActivity> setup = open(R.id.editAlarmButton);
		// The alarm an hour ahead is the one loaded, and edit opens it.
		assertEquals(first.getId(), MainActivity.loadedAlarm);

		setup.get().findViewById(R.id.deleteButton).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the confirmation posted on the main looper before the screen is expected
		// to be finishing.
		Device.idle();
		back(setup);

		assertEquals(1, DBAdapter.getAlarmCount(Constants.dba));
		assertEquals(next.getId(), MainActivity.loadedAlarm);
		assertEquals("Next", MainActivity.alarmName.getText().toString());
	}

	@Test
	public void playSongListsTheMp3FilesByArtistAndStoresThePick() {
		addSong("Zed", "b.mp3", "/music/b.mp3");
		addSong("Abba", "a.mp3", "/music/a.mp3");
		// Only the two .mp3 files are expected in the list; the text file is left out.
		addSong("Abba", "notes.txt", "/music/notes.txt");
		ActivityController<AlarmSetupActivity> setup = open(R.id.addAlarmButton);
		CheckBox playSong = (CheckBox) setup.get().findViewById(R.id.playSongCheck);

		playSong.performClick();
		Dialog songs = ShadowDialog.getLatestDialog();
		// Closing the song list without a pick leaves playSong unchecked.
		songs.cancel();
		Device.idle();
		assertFalse(playSong.isChecked());

		playSong.performClick();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.musicList);
		// Makes the ListView create its rows so that getChildAt can reach them.
		shadowOf(list).populateItems();
		assertEquals(2, list.getChildCount());
		// Rows are ordered by artist: Abba's a.mp3 is at 0 and Zed's b.mp3 is at 1.
		assertEquals("Abba", ((TextView) list.getChildAt(0).findViewById(R.id.songArtist)).getText().toString());
		assertEquals("b.mp3", ((TextView) list.getChildAt(1).findViewById(R.id.songTitle)).getText().toString());
		// The user leaves the app and comes back to the dialog before picking.
		setup.pause().stop().restart().start().resume();
		shadowOf(list).performItemClick(1);

		assertTrue(playSong.isChecked());
		// The stored song is "artist - file name", and its URI is the DATA path.
		assertEquals("Zed - b.mp3", setup.get().newAlarm.getSong());
		assertEquals("/music/b.mp3", setup.get().newAlarm.getSongURI());
	}

	private static void addSong(String artist, String name, String path) {
		ContentValues song = new ContentValues();
		song.put(MediaStore.Audio.Media.ARTIST, artist);
		song.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
		song.put(MediaStore.Audio.Media.DATA, path);
		// Goes to the media provider that Device.setUp registered under MediaStore.AUTHORITY.
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
	}
}
