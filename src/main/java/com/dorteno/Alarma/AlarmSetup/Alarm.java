/*
 * Holds one alarm's settings and answers scheduling questions about them. The weekday flags live
 * in an eight-entry list. Index 0 means the alarm rings on any day, and indexes 1 to 7 are single
 * days, which the setup screen maps Sunday to 1 through Saturday to 7. getNextAlarmDay and
 * getNextExtraTimeAlarmDay compare the stored times with the current time from TimeUtils to pick a
 * day number. The text getters format the stored times as two-digit hour and minute strings in the
 * default time zone.
 */
package com.dorteno.Alarma.AlarmSetup;

import com.dorteno.Alarma.Utils.TimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class Alarm {

    //Fields
    private int id;
    private String alarmName;
    /**
     * The initial capacity of 7 is only a sizing hint; the default constructor fills eight
     * entries, indexes 0 to 7.
     */
    private ArrayList<Boolean> weekdays = new ArrayList<Boolean>(7);
    private Date time;
    private Date extraTime;
    private int extraDay;
    private boolean useVoiceRecognition;
    private boolean vibrator;
    private boolean playSong;
    private String song;
    private String songURI;
    private boolean onOff;
    private boolean readCalendarEvents;
    /**
     * Shared by the time and extra time getters; each call sets the zone before formatting, so
     * both fields format the same way.
     */
    private DateFormat df_HH = new SimpleDateFormat("HH");
    private DateFormat df_mm = new SimpleDateFormat("mm");
    /**
     * Captured once when the alarm is built, so a later change of the device's default zone does
     * not reach these getters.
     */
    private TimeZone myTimeZone = TimeZone.getDefault();

    public Alarm() {
        super();
        // Runs for i = 0..7 and adds eight entries, so index 0 (any day) and indexes 1 to 7 can
        // each be read without a bounds error.
        for (int i = 0; i <= 7; i++) {
            getWeekdays().add(i, false);
        }
        extraTime = null;
        extraDay = 0;
        useVoiceRecognition = false;
        vibrator = false;
        song = null;
        songURI = null;
        onOff = false;
    }

    public Alarm(int id, String alarmName, ArrayList<Boolean> weekdays, int time, int extraTime, int extraDay, boolean useVoiceRecognition, boolean vibrator, boolean readCalendarEvents, boolean playSong, String song, String songURI, boolean onOff) {
        this.id = id;
        this.alarmName = alarmName;
        this.weekdays = weekdays;
        // The int values are taken as milliseconds since the epoch; an extraTime of 0 makes
        // isExtraTimeActive return false.
        this.time = new Date(time);
        this.extraTime = new Date(extraTime);
        this.extraDay = extraDay;
        this.useVoiceRecognition = useVoiceRecognition;
        this.vibrator = vibrator;
        this.readCalendarEvents = readCalendarEvents;
        this.playSong = playSong;
        this.song = song;
        this.songURI = songURI;
        this.onOff = onOff;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Reads index 0, the any-day flag; saveAlarm in the setup screen sets it only when no single
     * day is checked.
     */
    public boolean isAnyday() {
        return weekdays.get(0);
    }

    public ArrayList<Boolean> getWeekdays() {
        return weekdays;
    }

    public void setWeekdays(ArrayList<Boolean> weekdays) {
        this.weekdays = weekdays;
    }

    public boolean isAlarmSetForToday() {
        if (isOnOff()) {
            if (isAnyday()) {
                return true;
            } else {
                int today = TimeUtils.getWeekDay();
                return getWeekdays().get(today);
            }
        } else {
            return false;
        }
    }

    /**
     * Returns 1 to 7 for the next day the alarm rings, or 0 when it is not any-day and no day is
     * checked. If the stored time's milliseconds are already behind now, the search starts
     * tomorrow, and 7 wraps to 1. Example: today is 6 and the time has passed, so the start is 7;
     * with only day 2 checked, the first loop tries 7 and the second loop finds 2.
     */
    public int getNextAlarmDay() {
        Date now = TimeUtils.getCurrentFullTime();
        int today = TimeUtils.getWeekDay();
        if (time.getTime() < now.getTime()) {
            today = today + 1;
            if (today > 7) today = 1;
        }
        if (!this.isAnyday()) {
            for (int i = today; i <= 7; i++) {
                if (getWeekdays().get(i)) {
                    return i;
                }
            }
            // Wraps the search around the week to cover the days before the start day.
            for (int i = 1; i < today; i++) {
                if (getWeekdays().get(i)) {
                    return i;
                }
            }
            //returns 0 if no days were checked
            return 0;
        }
        // An any-day alarm rings on the start day itself.
        return today;
    }

    /**
     * Uses the same rollover as getNextAlarmDay but against extraTime and with no weekday check:
     * it returns today, or tomorrow (7 wraps to 1) once extraTime has passed.
     */
    public int getNextExtraTimeAlarmDay() {
        Date now = TimeUtils.getCurrentFullTime();
        int today = TimeUtils.getWeekDay();
        if (extraTime.getTime() < now.getTime()) {
            today = today + 1;
            if (today > 7) today = 1;
        }
        return today;
    }

    /**
     * HH gives a zero-padded 24-hour hour such as 07, which the setup screen parses back to an
     * int.
     */
    public String getAlarmHourText() {
        df_HH.setTimeZone(myTimeZone);
        return df_HH.format(time);
    }

    public String getAlarmMinutesText() {
        df_mm.setTimeZone(myTimeZone);
        return df_mm.format(time);
    }

    public String getExtraTimeHourText() {
        df_HH.setTimeZone(myTimeZone);
        return df_HH.format(extraTime);
    }

    public String getExtraTimeMinutesText() {
        df_mm.setTimeZone(myTimeZone);
        return df_mm.format(extraTime);
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Date getExtraTime() {
        return extraTime;
    }

    public void setExtraTime(Date extraTime) {
        this.extraTime = extraTime;
    }

    public int getExtraDay() {
        return extraDay;
    }

    public void setExtraDay(int extraDay) {
        this.extraDay = extraDay;
    }

    /**
     * Treats epoch millisecond 0 as no extra time.
     */
    public boolean isExtraTimeActive() {
        return (this.extraTime.getTime() != 0);
    }

    public boolean isPlaySong() {
        return playSong;
    }

    public void setPlaySong(boolean playSong) {
        this.playSong = playSong;
    }

    public String getSong() {
        return song;
    }

    public void setSong(String song) {
        this.song = song;
    }

    public String getSongURI() {
        return songURI;
    }

    public void setSongURI(String songURI) {
        this.songURI = songURI;
    }

    public boolean isUseVoiceRecognition() {
        return useVoiceRecognition;
    }

    public void setUseVoiceRecognition(boolean useVoiceRecognition) {
        this.useVoiceRecognition = useVoiceRecognition;
    }

    public boolean isVibrator() {
        return vibrator;
    }

    public void setVibrator(boolean vibrator) {
        this.vibrator = vibrator;
    }

    public boolean isReadCalendarEvents() {
        return readCalendarEvents;
    }

    public void setReadCalendarEvents(boolean readCalendarEvents) {
        this.readCalendarEvents = readCalendarEvents;
    }

    public String getAlarmName() {
        return alarmName;
    }

    public void setAlarmName(String alarmName) {
        this.alarmName = alarmName;
    }

    public boolean isOnOff() {
        return onOff;
    }

    public void setOnOff(boolean onOff) {
        this.onOff = onOff;
    }
}
