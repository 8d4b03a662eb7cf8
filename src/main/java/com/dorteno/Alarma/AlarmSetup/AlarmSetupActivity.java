/*
 * Drives the screen that creates, edits or deletes one alarm. The EDIT_MODE and ADD_MODE
 * preferences on MainActivity pick the mode, and MainActivity.loadedAlarm holds the stored alarm's
 * id. Save copies the controls into newAlarm and writes it through DBAdapter, then raises
 * ALARM_ADDED or ALARM_EDITED before finishing; delete raises ALARM_DELETED, and each resume
 * clears all three. Checking play song opens a dialog listing MP3 files from the media store and
 * records the picked song on newAlarm. Uncaught exceptions on the UI thread are appended to a log
 * file on external storage.
 */
package com.dorteno.Alarma.AlarmSetup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dorteno.Alarma.DAO.DBAdapter;
import com.dorteno.Alarma.MainActivity;
import com.dorteno.Alarma.R;
import com.dorteno.Alarma.Settings.StopWordActivity;
import com.dorteno.Alarma.Utils.Constants;
import com.dorteno.Alarma.Utils.CustomArrayAdapter;
import com.dorteno.Alarma.Utils.TimeUtils;
import com.dorteno.Alarma.Utils.UtilFunctions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AlarmSetupActivity extends Activity implements View.OnClickListener {

    /**
     * The day boxes map to weekday indexes 1 (Sunday) through 7 (Saturday) in loadAlarm and
     * saveAlarm.
     */
    private CheckBox cbMonday, cbTuesday, cbWednesday, cbThursday, cbFriday, cbSaturday, cbSunday;
    private TimePicker timePicker;
    private CheckBox useVoiceRecognitionCheck, vibratorCheck, playSongCheck, readCalendarEventsCheck;
    private Button as_gotoStopWordButton, saveButton, cancelButton, deleteButton;
    private EditText alarmNameEditText;
    /**
     * The alarm being built: a blank default Alarm after onCreate, replaced by the stored one on
     * the first edit-mode resume, and set to null on cancel.
     */
    public Alarm newAlarm;
    private ListView musicList;
    private Dialog dialog;
    /**
     * Set by getMP3List and read by the item listener by row position; closed after a song is
     * picked.
     */
    private Cursor musicCursor;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alarm_setup);
        // Created before the views are wired, so the click handlers and onResume always find an
        // Alarm.
        newAlarm = new Alarm();

        //Checkboxes
        cbMonday = (CheckBox) findViewById(R.id.cbMonday);
        cbTuesday = (CheckBox) findViewById(R.id.cbTuesday);
        cbWednesday = (CheckBox) findViewById(R.id.cbWednesday);
        cbThursday = (CheckBox) findViewById(R.id.cbThursday);
        cbFriday = (CheckBox) findViewById(R.id.cbFriday);
        cbSaturday = (CheckBox) findViewById(R.id.cbSaturday);
        cbSunday = (CheckBox) findViewById(R.id.cbSunday);

        //TimePicker
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        // The 24-hour view keeps the picker's hour in 0 to 23, the same range saveAlarm reads and
        // the HH text loadAlarm parses.
        timePicker.setIs24HourView(true);

        //Extra checkboxes
        useVoiceRecognitionCheck = (CheckBox) findViewById(R.id.useVoiceRecognitionCheck);
        // The option boxes share onClick, so a check updates newAlarm and shows a hint at once;
        // saveAlarm reads the boxes again anyway.
        useVoiceRecognitionCheck.setOnClickListener(this);
        vibratorCheck = (CheckBox) findViewById(R.id.vibratorCheck);
        vibratorCheck.setOnClickListener(this);
        playSongCheck = (CheckBox) findViewById(R.id.playSongCheck);
        playSongCheck.setOnClickListener(this);
        readCalendarEventsCheck = (CheckBox) findViewById(R.id.readCalendarEventsCheck);
        readCalendarEventsCheck.setOnClickListener(this);

        // Edittext
        alarmNameEditText = (EditText) findViewById(R.id.alarmNameEditText);

        //Buttons
        saveButton = (Button) findViewById(R.id.saveButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        deleteButton = (Button) findViewById(R.id.deleteButton);
        as_gotoStopWordButton = (Button) findViewById(R.id.as_gotoStopWordButton);

        //Buttons listeners
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        as_gotoStopWordButton.setOnClickListener(this);

        //set default exception handler for the current thread
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // Installed on the thread running onCreate, which is the UI thread; each onCreate
            // replaces the handler on that thread.
            public void uncaughtException(Thread th, Throwable t) {
                try {
                    // Writes to one file at the root of external storage; opening it in append
                    // mode keeps traces from earlier crashes.
                    File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Alarm++_Errors.log");
                    if (!f.exists()) {
                        f.createNewFile();
                    }
                    FileOutputStream fos = new FileOutputStream(f, true);
                    fos.write(UtilFunctions.getStackTrace(t).getBytes());
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    // A failed write is only printed, and the exception is still passed on below.
                    e.printStackTrace();
                }
                // The default handler then ends the process as for any uncaught exception.
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(th, t);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored alarm fills the controls on the first resume only, so the changes and the song
        // picked before a visit to the stop word screen are kept on the return.
        if (MainActivity.myPreferences.getBoolean(Constants.EDIT_MODE, false)) {
            // The default Alarm has id 0, so in edit mode the stored alarm is loaded whenever
            // loadedAlarm is not 0.
            if (newAlarm.getId() != MainActivity.loadedAlarm) {
                newAlarm = DBAdapter.getAlarm(Constants.dba, MainActivity.loadedAlarm);
                loadAlarm();
            }
            // Delete acts only on a stored alarm, so the button is enabled only in edit mode.
            deleteButton.setEnabled(true);
        } else {
            deleteButton.setEnabled(false);
        }
        // Clears all three result flags on each resume; save and delete set one of them back to
        // true just before finish.
        MainActivity.myPreferences.edit().putBoolean(Constants.ALARM_ADDED, false).commit();
        MainActivity.myPreferences.edit().putBoolean(Constants.ALARM_DELETED, false).commit();
        MainActivity.myPreferences.edit().putBoolean(Constants.ALARM_EDITED, false).commit();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops references to the song picker, which a dialog still shown after a stop goes on
        // using; a new dialog and query are built each time it opens.
        musicCursor = null;
        musicList = null;
        dialog = null;
    }

    public void onClick(View v) {
        if (v.getId() == R.id.saveButton) {
            saveAlarm();
        } else if (v.getId() == R.id.cancelButton) {
            // Cancel leaves the database untouched, and dropping newAlarm discards the edits.
            newAlarm = null;
            finish();
        } else if (v.getId() == R.id.deleteButton) {
            askToRemove();
        } else if (v.getId() == R.id.as_gotoStopWordButton) {
            startActivity(new Intent(AlarmSetupActivity.this, StopWordActivity.class));
        } else if (v.getId() == R.id.useVoiceRecognitionCheck) {
            boolean checked = ((CheckBox) v).isChecked();
            if (checked) {
                newAlarm.setUseVoiceRecognition(true);
                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.iconVoiceRecognitionMsg), Toast.LENGTH_SHORT).show();
            } else {
                newAlarm.setUseVoiceRecognition(false);
            }
        } else if (v.getId() == R.id.vibratorCheck) {
            boolean checked = ((CheckBox) v).isChecked();
            if (checked) {
                newAlarm.setVibrator(true);
                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.iconVibratorMsg), Toast.LENGTH_SHORT).show();
            } else {
                newAlarm.setVibrator(false);
            }
        } else if (v.getId() == R.id.readCalendarEventsCheck) {
            boolean checked = ((CheckBox) v).isChecked();
            if (checked) {
                newAlarm.setReadCalendarEvents(true);
                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.iconReadEventsMsg), Toast.LENGTH_SHORT).show();
            } else {
                newAlarm.setReadCalendarEvents(false);
            }
        } else if (v.getId() == R.id.playSongCheck) {
            // Checking opens the song picker, and the playSong flag itself is written only in
            // saveAlarm. Unchecking clears the song at once so a stale choice is not saved.
            boolean checked = ((CheckBox) v).isChecked();
            if (checked) {
                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.iconPlayMusic), Toast.LENGTH_SHORT).show();
                songListDialog();
            } else {
                newAlarm.setSong(null);
                newAlarm.setSongURI(null);
            }
        }
    }

    /**
     * Copies newAlarm into the controls. The song name and path are not shown here; they stay on
     * newAlarm and are saved again unless play song is unchecked.
     */
    public void loadAlarm() {
        //set days
        cbSunday.setChecked(newAlarm.getWeekdays().get(1));
        cbMonday.setChecked(newAlarm.getWeekdays().get(2));
        cbTuesday.setChecked(newAlarm.getWeekdays().get(3));
        cbWednesday.setChecked(newAlarm.getWeekdays().get(4));
        cbThursday.setChecked(newAlarm.getWeekdays().get(5));
        cbFriday.setChecked(newAlarm.getWeekdays().get(6));
        cbSaturday.setChecked(newAlarm.getWeekdays().get(7));
        //set hh:mm
        timePicker.setCurrentHour(Integer.parseInt(newAlarm.getAlarmHourText()));
        // The hour and minute come from the HH and mm text; for example, 07 parses to 7.
        timePicker.setCurrentMinute(Integer.parseInt(newAlarm.getAlarmMinutesText()));
        //Extra checkboxes
        useVoiceRecognitionCheck.setChecked(newAlarm.isUseVoiceRecognition());
        vibratorCheck.setChecked(newAlarm.isVibrator());
        playSongCheck.setChecked(newAlarm.isPlaySong());
        readCalendarEventsCheck.setChecked(newAlarm.isReadCalendarEvents());
        //Edittext
        alarmNameEditText.setText(newAlarm.getAlarmName());
    }

    /**
     * Overwrites newAlarm's fields from the controls, then adds or updates it in the database
     * unless DBAdapter reports a matching alarm.
     */
    public void saveAlarm() {
        // Counts the checked days so the any-day flag at index 0 can be derived.
        int counter = 0;
        if (cbSunday.isChecked()) {
            newAlarm.getWeekdays().set(1, true);
            ++counter;
        } else {
            newAlarm.getWeekdays().set(1, false);
        }
        if (cbMonday.isChecked()) {
            newAlarm.getWeekdays().set(2, true);
            ++counter;
        } else {
            newAlarm.getWeekdays().set(2, false);
        }
        if (cbTuesday.isChecked()) {
            newAlarm.getWeekdays().set(3, true);
            ++counter;
        } else {
            newAlarm.getWeekdays().set(3, false);
        }
        if (cbWednesday.isChecked()) {
            newAlarm.getWeekdays().set(4, true);
            ++counter;
        } else {
            newAlarm.getWeekdays().set(4, false);
        }
        if (cbThursday.isChecked()) {
            newAlarm.getWeekdays().set(5, true);
            ++counter;
        } else {
            newAlarm.getWeekdays().set(5, false);
        }
        if (cbFriday.isChecked()) {
            newAlarm.getWeekdays().set(6, true);
            ++counter;
        } else {
            newAlarm.getWeekdays().set(6, false);
        }
        if (cbSaturday.isChecked()) {
            newAlarm.getWeekdays().set(7, true);
            ++counter;
        } else {
            newAlarm.getWeekdays().set(7, false);
        }
        // No checked day means ring on any day. Example: with only Monday checked, index 2 is
        // true, counter is 1 and index 0 is false; with none checked, index 0 is true.
        if (counter == 0) {
            newAlarm.getWeekdays().set(0, true);
        } else {
            newAlarm.getWeekdays().set(0, false);
        }
        // The hour and minute are padded and turned into a Date by TimeUtils.
        newAlarm.setTime(TimeUtils.textToTime(TimeUtils.pad(timePicker.getCurrentHour()), TimeUtils.pad(timePicker.getCurrentMinute())));
        newAlarm.setUseVoiceRecognition(useVoiceRecognitionCheck.isChecked());
        newAlarm.setVibrator(vibratorCheck.isChecked());
        newAlarm.setPlaySong(playSongCheck.isChecked());
        // Clears the song when play song is off, matching what the uncheck click does.
        if (!playSongCheck.isChecked()) {
            newAlarm.setSong(null);
            newAlarm.setSongURI(null);
        }
        newAlarm.setReadCalendarEvents(readCalendarEventsCheck.isChecked());
        newAlarm.setAlarmName(alarmNameEditText.getText().toString());


        // The duplicate check passes -1 in add mode and the loaded alarm's id in edit mode. If
        // neither mode flag is set, the condition fails and the repeated-alarm message shows with
        // nothing saved.
        if ((MainActivity.myPreferences.getBoolean(Constants.ADD_MODE, false) && !DBAdapter.checkIfAlarmExists(Constants.dba, newAlarm, -1))
                || (MainActivity.myPreferences.getBoolean(Constants.EDIT_MODE, false) && !DBAdapter.checkIfAlarmExists(Constants.dba, newAlarm, MainActivity.loadedAlarm))) {
            if (MainActivity.myPreferences.getBoolean(Constants.EDIT_MODE, false)) {
                DBAdapter.updateAlarm(Constants.dba, newAlarm);
                MainActivity.myPreferences.edit().putBoolean(Constants.ALARM_EDITED, true).commit();
            } else {
                // The new row's id from addAlarm becomes loadedAlarm, so MainActivity's shared id
                // points at the alarm just added.
                MainActivity.loadedAlarm = DBAdapter.addAlarm(Constants.dba, newAlarm);
                MainActivity.myPreferences.edit().putBoolean(Constants.ALARM_ADDED, true).commit();
            }
            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.alarmSavedSuccesfully), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // The screen stays open so the user can change the alarm and save again.
            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.alarmRepeatedMsg), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks before deleting: No only closes the dialog, while Yes deletes and closes the screen.
     */
    private void askToRemove() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.warning);
        builder.setTitle(getString(R.string.atentionMsg));
        builder.setMessage(getString(R.string.permissionToDeleteAlarmMsg));
        builder.setNegativeButton(getString(R.string.noMsg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.setPositiveButton(getString(R.string.yesMsg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Deletes by MainActivity.loadedAlarm, the id loaded in edit mode, not by
                // newAlarm's id.
                DBAdapter.deleteAlarm(Constants.dba, MainActivity.loadedAlarm);
                MainActivity.myPreferences.edit().putBoolean(Constants.ALARM_DELETED, true).commit();
                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.alarmDeleted), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    //Mp3 list dialog
    private void songListDialog() {
        // Builds a fresh dialog and list each time, so musicList always points at the shown
        // dialog's list before getMP3List fills it.
        dialog = new Dialog(this, R.style.myDialogStyle);
        dialog.setContentView(R.layout.mp3_list);
        //set title for dialog
        dialog.setTitle(getString(R.string.songList));
        musicList = (ListView) dialog.findViewById(R.id.musicList);
        getMP3List();
        // Cancel fires on back or a touch outside, not on the dismiss that follows a pick.
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
    }

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            // If a song was picked on an earlier visit, the box stays checked and that song is
            // kept.
            if (newAlarm.getSong() == null) { //no song was chosen
                playSongCheck.setChecked(false);
            }
        }
    };

    //Mp3 click listener
    private AdapterView.OnItemClickListener musicgridlistener = new AdapterView.OnItemClickListener() {
        // The position indexes both the list and the cursor, because getMP3List builds the list
        // from the cursor rows in order. Example: tapping the third row reads cursor row 2.
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            //get artist name
            int artist_name_column_index = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            musicCursor.moveToPosition(position);
            String artistName = musicCursor.getString(artist_name_column_index);
            //get song name
            int song_name_column_index = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
            musicCursor.moveToPosition(position);
            String songName = musicCursor.getString(song_name_column_index);
            //Get song URI
            int songURI_column_index = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            musicCursor.moveToPosition(position);
            String songURI = musicCursor.getString(songURI_column_index);
            //close cursor, which the activity must no longer requery on a restart
            stopManagingCursor(musicCursor);
            // The next pick runs a new query through getMP3List, so closing here ends this cursor
            // for good.
            musicCursor.close();
            //Show message to the user
            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.choosenSongMsg) + artistName + " - " + songName, Toast.LENGTH_SHORT).show();
            //Record data to save
            newAlarm.setSong(artistName + " - " + songName);
            // DATA holds the file path, which is stored as the song URI; the song text is "artist
            // - name".
            newAlarm.setSongURI(songURI);
            //Dismiss dialog
            dialog.dismiss();
        }
    };

    /**
     * Queries MP3 rows and shows them in musicList, which songListDialog must already have set.
     * The LIKE pattern matches .mp3 anywhere in the display name, and SQLite LIKE ignores ASCII
     * case, so track.MP3 is included too.
     */
    private void getMP3List() {
        //define query parameters
        final String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DISPLAY_NAME};
        //only ".mp3" extensions
        final String where = MediaStore.Audio.Media.DISPLAY_NAME + " LIKE '%.mp3%'";
        // Sorting by artist gives the list and the cursor the same order.
        final String orderBy = MediaStore.Audio.Media.ARTIST;
        //get the mp3 list
        musicCursor = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, where, null, orderBy);
        //fill the musicList to use at the custom adapter
        ArrayList<String> songs = new ArrayList<String>();
        // An empty result skips the loop and leaves the adapter with no rows.
        if (musicCursor.moveToFirst()) {
            do {
                String artist = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                String song = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                //pass a pair of artist + song name
                songs.add(artist + "#separator#" + song);
            } while (musicCursor.moveToNext());
        }
        String[] musicListStrings = songs.toArray(new String[songs.size()]);
        //set apdapter to the mp3 list
        CustomArrayAdapter adapter = new CustomArrayAdapter(this, R.layout.mp3_list_row, musicListStrings);
        // Each row passed to CustomArrayAdapter is an "artist#separator#song" string.
        musicList.setAdapter(adapter);
        // The listener reads musicCursor, which this call has just replaced.
        musicList.setOnItemClickListener(musicgridlistener);
    }

}
