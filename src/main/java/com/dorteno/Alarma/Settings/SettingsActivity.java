/*
 * Edits the app's settings, which live in MainActivity.myPreferences. Each spinner's listener
 * commits a choice as soon as it is made, and onResume moves the spinners back to the stored
 * values, so the stored preferences hold the state rather than the widgets. Picking a new beep
 * type also plays it through the SoundUtils that onCreate builds and onDestroy finishes. The three
 * buttons share onClick, which opens the stop word screen, opens the manual, or mails the error
 * log. The listeners and onResume read that static field, so MainActivity must have set it before
 * this screen opens.
 */
package com.dorteno.Alarma.Settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.dorteno.Alarma.MainActivity;
import com.dorteno.Alarma.R;
import com.dorteno.Alarma.Utils.Constants;
import com.dorteno.Alarma.Utils.SoundUtils;

import java.io.File;

/**
 * Screen for the app's settings: the recognition language, how many beeps are played before
 * listening, which beep is played, and links to the stop words, the manual and the error log.
 */
public class SettingsActivity extends Activity implements OnClickListener{

	//-------------------------------------------------//
	// Intance variables
	//-------------------------------------------------//

	private Spinner languageSpinner;
	private Spinner beepNumberSpinner;
	private Spinner beepTypeSpinner;
	private SoundUtils soundutils;

	//-------------------------------------------------//
	// Activity Lifecycle methods
	//-------------------------------------------------//

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		// Created before the listeners are attached, since the beep type listener can start a
		// sample that uses it.
		soundutils = new SoundUtils(getApplicationContext());

		languageSpinner = (Spinner) findViewById(R.id.languageSpinner);
		languageSpinner.setAdapter(createAdapter(R.array.language));
		languageSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Only position 0 maps to LOCALE_US, so any item past the second would also store
				// LOCALE_ES. The commit writes the value before the listener returns.
				MainActivity.myPreferences.edit().putString(Constants.LANGUAGE_SELECTED, pos == 0 ? Constants.LOCALE_US : Constants.LOCALE_ES).commit();
			}
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		beepNumberSpinner = (Spinner) findViewById(R.id.beepNumberSpinner);
		beepNumberSpinner.setAdapter(createAdapter(R.array.beepNumber));
		beepNumberSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The stored count is the item's text parsed as a number, so item "3" stores 3. An
				// item that is not a whole number would make parseInt throw.
				MainActivity.myPreferences.edit().putInt(Constants.BEEP_NUMBER, Integer.parseInt(parent.getItemAtPosition(pos).toString())).commit();
			}
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		beepTypeSpinner = (Spinner) findViewById(R.id.beepTypeSpinner);
		beepTypeSpinner.setAdapter(createAdapter(R.array.beepType));
		beepTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The spinner also reports the selection it opens on; only a new choice plays its
				// sample.
				if(Math.max(MainActivity.myPreferences.getInt(Constants.BEEP_TYPE, 0), 1) != pos + 1){
					// Types are stored one-based, so picking position 3 stores 4. With nothing
					// stored, Math.max reads the type as 1, so a spinner opening on position 0
					// compares 1 with 1 and neither stores nor plays.
					MainActivity.myPreferences.edit().putInt(Constants.BEEP_TYPE, pos + 1).commit();
					// The new type is committed first, so it is already stored when the sample
					// task starts.
					new PlaySampleBeep_Task().execute();
				}
			}
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		Button gotoStopWordButton = (Button) findViewById(R.id.gotoStopWordButton);
		Button infoButton = (Button) findViewById(R.id.infoButton);
		Button sendErrorsButton = (Button) findViewById(R.id.sendErrorsButton);
		gotoStopWordButton.setOnClickListener(this);
		infoButton.setOnClickListener(this);
		sendErrorsButton.setOnClickListener(this);
	}

	/**
	 * The spinners show the stored values each time the screen comes to the front: the stop word
	 * screen stores the language too.
	 */
	@Override
	public void onResume(){
		super.onResume();
		// Same mapping as StopWordActivity: position 0 is LOCALE_US, any other is LOCALE_ES.
		if(MainActivity.myPreferences.getString(Constants.LANGUAGE_SELECTED, Constants.LOCALE_US).equals(Constants.LOCALE_US)){
			languageSpinner.setSelection(0);
		}else{
			// Setting a selection can report it to the listeners from onCreate. For the language
			// that rewrites the same value, and for the beep type the stored value already equals
			// the position plus one, so no sample plays.
			languageSpinner.setSelection(1);
		}
		// The beep number array holds "1" to "5", so the stored count is the chosen item itself.
		beepNumberSpinner.setSelection(MainActivity.myPreferences.getInt(Constants.BEEP_NUMBER, 2) - 1);
		// Positions 0 to 11 are the beep types 1 to 12; the unset type 0 plays beep 1, so it opens
		// on position 0 too.
		beepTypeSpinner.setSelection(Math.max(MainActivity.myPreferences.getInt(Constants.BEEP_TYPE, 0), 1) - 1);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		soundutils.finish();
	}

	//-------------------------------------------------//
	// Other methods Overridden
	//-------------------------------------------------//

	public void onClick(View v){
		if(v.getId() == R.id.gotoStopWordButton){
			startActivity(new Intent(SettingsActivity.this, StopWordActivity.class));
		}
		if(v.getId() == R.id.infoButton){
			Intent manualIntent = new Intent(SettingsActivity.this, ManualActivity.class);
			// With FLAG_ACTIVITY_NO_HISTORY the manual is not kept on the back stack once the user
			// leaves it, so Back from a later screen does not return to it.
			manualIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(manualIntent);
		}
		if(v.getId() == R.id.sendErrorsButton){
			sendErrors();
		}
	}

	//-------------------------------------------------//
	// Private methods
	//-------------------------------------------------//

	private ArrayAdapter<CharSequence> createAdapter(int arrayId){
		// The closed spinner shows its item with simple_spinner_item and the open list uses the
		// dropdown layout; the items come from the given string array resource.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, arrayId, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	/**
	 * Attaches the error log that the screens' exception handlers append to, or tells the user
	 * there is none.
	 */
	private void sendErrors(){
		// The log is looked for at the root of external storage under a fixed name.
		File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Alarm++_Errors.log");
		if(f.exists()){
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.emailSubject));
			// The log goes as a file URI in EXTRA_STREAM with a text/plain type, and ACTION_SEND
			// leaves the choice of app to the system.
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
			startActivity(emailIntent);
		}else{
			Toast.makeText(getApplicationContext(), getString(R.string.noErrorsToSend), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The sample waits for the player to finish, so it plays off the UI thread like the alarm's
	 * beeps.
	 */
	private class PlaySampleBeep_Task extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on AsyncTask's executor, and nothing is handed back to the UI thread.
			soundutils.playSampleBeep();
			return null;
		}
	}
}
