/*
 * Checks time-left, nearest-alarm, due-minute, storage, snooze-collision and stop-word rules in
 * TimeUtils and DBAdapter against the database behind Constants.dba, which Device.setUp prepares.
 * Alarms are stored at times relative to now through Device.storeAlarm and Device.inMinutes, so
 * every expected value is an exact count of minutes. The snoozed helper turns a stored alarm into
 * a snoozed one and rereads it, and several tests build on that. The last test expands heard
 * phrases on a started main screen.
 */
package com.dorteno.Alarma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.dorteno.Alarma.AlarmSetup.Alarm;
import com.dorteno.Alarma.DAO.DBAdapter;
import com.dorteno.Alarma.Utils.Constants;
import com.dorteno.Alarma.Utils.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** The rules under the jobs: time left, the nearest alarm, storage, snooze collisions, heard phrases. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Before
	public void setUp() throws InterruptedException {
		Device.setUp();
		// Past second 55 the minute may turn between storing an alarm and reading its time left,
		// so "1h 30m" would come out as "1h 29m"; waiting here keeps each test inside one minute.
		while (Calendar.getInstance().get(Calendar.SECOND) > 55) {
			Thread.sleep(500);
		}
	}

	/**
	 * Writes the zero-padded hour and minute of at as the extra time, saves it, and returns the
	 * stored copy, so callers assert on what the database holds rather than on the object they
	 * changed.
	 */
	private static Alarm snoozed(Alarm alarm, Calendar at) {
		alarm.setExtraTime(TimeUtils.textToTime(TimeUtils.pad(at.get(Calendar.HOUR_OF_DAY)), TimeUtils.pad(at.get(Calendar.MINUTE))));
		DBAdapter.updateAlarm(Constants.dba, alarm);
		return DBAdapter.getAlarm(Constants.dba, alarm.getId());
	}

	@Test
	public void timeLeftCountsToTheNextRinging() {
		Alarm laterToday = Device.storeAlarm(Device.inMinutes(90), true, "");
		assertEquals("1h 30m", TimeUtils.timeLeft(laterToday, false));
		// The raw form gives days, hours and minutes, then a field that is 1 only for the snoozed
		// alarm further down.
		assertEquals("0,1,30,0", TimeUtils.timeLeft(laterToday, true));

		// An any-day alarm 90 minutes past rings tomorrow: 24h minus 1h 30m is 22h 30m.
		Alarm pastAnyDay = Device.storeAlarm(Device.inMinutes(-90), true, "");
		assertEquals("0,22,30,0", TimeUtils.timeLeft(pastAnyDay, true));
		Calendar past = Device.inMinutes(-90);
		// Restricted to today's weekday, the same past time waits a week: 6 days plus 22h 30m.
		Alarm pastWeekday = Device.storeAlarm(past, true, "", past.get(Calendar.DAY_OF_WEEK));
		assertEquals("6d 22h 30m", TimeUtils.timeLeft(pastWeekday, false));

		Calendar yesterday = Device.inMinutes(60 - 24 * 60);
		// Set 60 minutes ahead but only on yesterday's weekday, it next rings in 6 days and 1
		// hour.
		Alarm earlierWeekday = Device.storeAlarm(Device.inMinutes(60), true, "", yesterday.get(Calendar.DAY_OF_WEEK));
		assertEquals("6,1,0,0", TimeUtils.timeLeft(earlierWeekday, true));

		Alarm snoozedAlarm = snoozed(Device.storeAlarm(Device.inMinutes(-30), true, ""), Device.inMinutes(5));
		assertEquals("0,0,5,1", TimeUtils.timeLeft(snoozedAlarm, true));
	}

	@Test
	public void nearestAlarmPrefersTheSoonestThenTheSnooze() {
		try {
			// With no alarm stored the lookup throws Resources.NotFoundException instead of
			// returning an id.
			TimeUtils.getNearestAlarm(Constants.dba, Constants.ALL_ALARM, -1);
			throw new AssertionError("no alarm");
		} catch (Resources.NotFoundException expected) {
		}
		Alarm later = Device.storeAlarm(Device.inMinutes(120), true, "");
		Alarm sooner = Device.storeAlarm(Device.inMinutes(60), true, "");
		Alarm off = Device.storeAlarm(Device.inMinutes(30), false, "");
		assertEquals(sooner.getId(), TimeUtils.getNearestAlarm(Constants.dba, Constants.ACTIVE_ALARMS_ONLY, -1));
		// The third argument leaves that id out, so the next soonest wins; ALL_ALARM also counts
		// switched-off alarms, so the 30-minute one wins there.
		assertEquals(later.getId(), TimeUtils.getNearestAlarm(Constants.dba, Constants.ACTIVE_ALARMS_ONLY, sooner.getId()));
		assertEquals(off.getId(), TimeUtils.getNearestAlarm(Constants.dba, Constants.ALL_ALARM, -1));

		// Its own time is an hour past, so only its snooze at +60 counts, the same minute as
		// sooner, and the snoozed alarm wins that tie.
		Alarm snooze = snoozed(Device.storeAlarm(Device.inMinutes(-60), true, ""), Device.inMinutes(60));
		assertEquals(snooze.getId(), TimeUtils.getNearestAlarm(Constants.dba, Constants.ACTIVE_ALARMS_ONLY, -1));

		TimeUtils.switchAllAlarmsOff(Constants.dba);
		try {
			TimeUtils.getNearestAlarm(Constants.dba, Constants.ACTIVE_ALARMS_ONLY, -1);
			throw new AssertionError("none active");
		} catch (Resources.NotFoundException expected) {
		}
	}

	@Test
	public void checkAlarmIsTrueOnlyInTheDueMinuteOfAnActiveAlarm() {
		Alarm due = Device.storeAlarm(Device.inMinutes(0), true, "");
		Alarm notDue = Device.storeAlarm(Device.inMinutes(5), true, "");
		Alarm off = Device.storeAlarm(Device.inMinutes(0), false, "");
		// Due means active and set for the current minute; an unknown id such as 999 gives false
		// rather than an exception.
		assertTrue(TimeUtils.checkAlarm(Constants.dba, due.getId()));
		assertFalse(TimeUtils.checkAlarm(Constants.dba, notDue.getId()));
		assertFalse(TimeUtils.checkAlarm(Constants.dba, off.getId()));
		assertFalse(TimeUtils.checkAlarm(Constants.dba, 999));
	}

	@Test
	public void alarmsAreStoredWholeAndCheckedForRepeats() {
		Calendar at = Device.inMinutes(60);
		Alarm alarm = Device.storeAlarm(at, true, "Work", Calendar.MONDAY, Calendar.SATURDAY);
		alarm.setUseVoiceRecognition(true);
		alarm.setReadCalendarEvents(true);
		alarm.setPlaySong(true);
		alarm.setSong("Abba - a.mp3");
		alarm.setSongURI("/music/a.mp3");
		DBAdapter.updateAlarm(Constants.dba, alarm);

		Alarm read = DBAdapter.getAlarm(Constants.dba, alarm.getId());
		assertEquals(Device.label(at).trim(), read.getAlarmHourText() + ":" + read.getAlarmMinutesText());
		// Eight flags indexed by the Calendar day constants: Monday is 2, Saturday is 7, and index
		// 0 stays false.
		assertEquals(Arrays.asList(false, false, true, false, false, false, false, true), read.getWeekdays());
		assertTrue(read.isOnOff() && read.isUseVoiceRecognition() && read.isReadCalendarEvents() && read.isPlaySong());
		assertFalse(read.isVibrator() || read.isExtraTimeActive());
		assertEquals("Abba - a.mp3", read.getSong());
		assertEquals("/music/a.mp3", read.getSongURI());
		assertTrue(Device.storeAlarm(at, false, "").isAnyday());

		// A stored alarm with the same time and days counts as a repeat; passing its own id
		// excludes it, and the any-day alarm stored above at that same time does not match.
		assertTrue(DBAdapter.checkIfAlarmExists(Constants.dba, read, -1));
		assertFalse(DBAdapter.checkIfAlarmExists(Constants.dba, read, read.getId()));
		// Changed only in memory, so no stored alarm has these days.
		read.getWeekdays().set(Calendar.MONDAY, false);
		assertFalse(DBAdapter.checkIfAlarmExists(Constants.dba, read, -1));
	}

	@Test
	public void startingCleansSnoozesAndSwitchesThoseAlarmsOff() {
		Alarm snooze = snoozed(Device.storeAlarm(Device.inMinutes(60), true, ""), Device.inMinutes(90));
		Alarm plain = Device.storeAlarm(Device.inMinutes(120), true, "");
		DBAdapter.cleanAllExtraTimes(Constants.dba);
		Alarm cleaned = DBAdapter.getAlarm(Constants.dba, snooze.getId());
		// Cleaning drops every snooze and also switches those alarms off; alarms without a snooze
		// stay on.
		assertFalse(cleaned.isExtraTimeActive() || cleaned.isOnOff());
		assertTrue(DBAdapter.getAlarm(Constants.dba, plain.getId()).isOnOff());
	}

	@Test
	public void stopWordsAreAddedListedInOrderAndDeleted() {
		DBAdapter.addStopWord(Constants.dba, "wake");
		DBAdapter.addStopWord(Constants.dba, "enough");
		// stop is already present before these two are added, and the list comes back in
		// alphabetical order, not in the order added.
		assertEquals(Arrays.asList("enough", "stop", "wake"), DBAdapter.getStopWords(Constants.dba));
		assertTrue(DBAdapter.checkIfStopWordExists(Constants.dba, "wake"));
		DBAdapter.deleteStopWord(Constants.dba, "wake");
		assertEquals(Arrays.asList("enough", "stop"), DBAdapter.getStopWords(Constants.dba));
	}

	@Test
	public void snoozeTimesThatCollideAreCleared() {
		Calendar at = Device.inMinutes(60);
		Alarm other = Device.storeAlarm(at, true, "");
		Alarm mine = snoozed(Device.storeAlarm(Device.inMinutes(-30), true, ""), at);
		// The snooze of mine lands on the ringing minute of other, so it counts as repeated and
		// mine is cleared and switched off.
		assertTrue(TimeUtils.isMyExtraTimeRepeated(Constants.dba, mine));
		Alarm cleared = DBAdapter.getAlarm(Constants.dba, mine.getId());
		assertFalse(cleared.isExtraTimeActive() || cleared.isOnOff());

		Alarm first = snoozed(Device.storeAlarm(Device.inMinutes(-40), true, ""), Device.inMinutes(70));
		Alarm second = snoozed(Device.storeAlarm(Device.inMinutes(-50), true, ""), Device.inMinutes(70));
		// With two snoozes on one minute, the alarm being checked keeps its snooze, the other is
		// switched off, and the call returns false.
		assertFalse(TimeUtils.isMyExtraTimeRepeated(Constants.dba, second));
		assertFalse(DBAdapter.getAlarm(Constants.dba, first.getId()).isOnOff());
		assertTrue(DBAdapter.getAlarm(Constants.dba, second.getId()).isExtraTimeActive());

		Alarm onTop = snoozed(Device.storeAlarm(Device.inMinutes(-20), true, ""), at);
		// Cleaning against other clears a snooze that sits on its minute but, unlike the check
		// above, leaves that alarm on.
		TimeUtils.cleanDuplicatedExtraTimeAlarms(Constants.dba, other);
		Alarm kept = DBAdapter.getAlarm(Constants.dba, onTop.getId());
		assertFalse(kept.isExtraTimeActive());
		assertTrue(kept.isOnOff());
	}

	@Test
	public void heardPhrasesGiveTheirWordsThenThemselves() {
		MainActivity main = Device.startMain().get();
		ArrayList<String> heard = new ArrayList<>(Arrays.asList("add 5 minutes", "5 more", "stop"));
		// Each phrase adds its words not yet listed, then itself: 5 is already there when "5 more"
		// comes, so only more precedes it, and the single word stop appears once.
		assertEquals(Arrays.asList("add", "5", "minutes", "add 5 minutes", "more", "5 more", "stop"), main.enhanceRecognicedStrings(heard));
	}
}
