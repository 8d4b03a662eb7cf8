/*
 * Lets the user manage the stop words stored in the database and choose the speech recognition
 * language kept in the shared preferences. Pressing the talk button disables both buttons and
 * launches the system speech recognizer in the chosen language. Its matches fill the results list;
 * picking one stores it unless it is already present, reloads the stored list and enables the
 * buttons again. Tapping a stored word other than the default one asks for confirmation before
 * deleting it. onCreate also reports whether a recognizer is installed and sets a crash handler
 * that appends stack traces to a log file on external storage.
 */
package com.dorteno.Alarma.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorteno.Alarma.DAO.DBAdapter;
import com.dorteno.Alarma.MainActivity;
import com.dorteno.Alarma.R;
import com.dorteno.Alarma.Utils.Constants;
import com.dorteno.Alarma.Utils.UtilFunctions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.List;

public class StopWordActivity extends Activity implements OnClickListener{

	//-------------------------------------------------//
	// Intance variables
	//-------------------------------------------------//

	private Button startTalkingButton;
	private Button infoButton;
	private Spinner languageSpinner;
	private TextView voiceRecognitionMessage;
	private ListView stopWordList_Editable;
	private ListView stopWordList_Results;
	
	//-------------------------------------------------//
	// Activity Lifecycle methods
	//-------------------------------------------------//

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stop_words);
		
		languageSpinner = (Spinner) findViewById(R.id.sw_languageSpinner);
		ArrayAdapter<CharSequence> languageSpinnerArrayAdapter = ArrayAdapter.createFromResource(this, R.array.language, android.R.layout.simple_spinner_item);
		languageSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		languageSpinner.setAdapter(languageSpinnerArrayAdapter);
		// Position 0 stores LOCALE_US and any other position stores LOCALE_ES, so the language
		// array must keep English first; startVoiceRecognitionActivity reads this same preference.
		languageSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			    if(pos == 0){
			    	MainActivity.myPreferences.edit().putString(Constants.LANGUAGE_SELECTED, Constants.LOCALE_US).commit();
			    }else{
			    	MainActivity.myPreferences.edit().putString(Constants.LANGUAGE_SELECTED, Constants.LOCALE_ES).commit();
			    }
			}
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		// The spinner starts on English when the stored value is en-US or missing, and on Spanish
		// for any other stored value.
		if(MainActivity.myPreferences.getString(Constants.LANGUAGE_SELECTED, Constants.LOCALE_US).equals(Constants.LOCALE_US)){
			languageSpinner.setSelection(0);
		}else{
			languageSpinner.setSelection(1);
		}
		
		voiceRecognitionMessage = (TextView) findViewById(R.id.voiceRecognitionMessage);
		stopWordList_Editable = (ListView) findViewById(R.id.stopWordList_Editable);
		stopWordList_Results = (ListView) findViewById(R.id.stopWordList_Results);
		// Must come after both list lookups, since refreshListView fills the stored-word list from
		// the database and empties the results list.
		refreshListView();
		startTalkingButton = (Button) findViewById(R.id.startTalkingButton);
		infoButton = (Button) findViewById(R.id.infoButton);
		startTalkingButton.setOnClickListener(this);
		infoButton.setOnClickListener(this);
				
		stopWordList_Editable.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// Rows use simple_list_item_1, whose view is a TextView, so the row text is the
				// stop word itself; the default stop word can never be removed from here.
				if(!((TextView) view).getText().toString().equals(Constants.DEFAULT_STOP_WORD))
					askToRemove(((TextView) view).getText().toString());
				else
					Toast.makeText(getApplicationContext(), getString(R.string.cantRemoveThisWord), Toast.LENGTH_SHORT).show();
			}
		});
		
		PackageManager pm = getPackageManager();
	    // Only checks whether any activity answers the speech recognition intent, to choose the
	    // message shown; the talk button stays enabled either way.
	    List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
	    
	    if (activities.size() != 0)
	    	voiceRecognitionMessage.setText(getString(R.string.recognizerOK));
	    else
	    	voiceRecognitionMessage.setText(getString(R.string.recognizerKO));
	    
	  //-------------------------------------------------------------------------------//
      // Set up an uncaught exception handler for the activity
      //-------------------------------------------------------------------------------//
      Thread.currentThread().setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
			// Runs on the thread that executed onCreate; the log file is opened in append mode so
			// each crash adds its trace after earlier ones, and a failed write is only printed.
			public void uncaughtException(Thread thread, Throwable ex) {
	        	try {
					File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Alarm++_Errors.log");
					if(!f.exists()){
						f.createNewFile();
					}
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
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
    }
	
	//-------------------------------------------------//
	// Other methods Overridden
	//-------------------------------------------------//
	
	public void onClick(View v){
		
		if(v.getId()== R.id.startTalkingButton)
		{
        	// Both buttons stay disabled until the recognizer returns, fails to start, or a result
        	// is picked, so a second tap cannot launch another recognition.
        	enableButtons(false);        		
            startVoiceRecognitionActivity();
		}
		if(v.getId()== R.id.infoButton)
		{
			// FLAG_ACTIVITY_NO_HISTORY keeps the manual out of the back stack once the user leaves
			// it.
			Intent manualIntent = new Intent(StopWordActivity.this, ManualActivity.class);
    		manualIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    		startActivity(manualIntent);
		}	
	}
	
	public void startVoiceRecognitionActivity(){
		try{
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			// The language tag is the one the spinner stored, en-US by default.
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, MainActivity.myPreferences.getString(Constants.LANGUAGE_SELECTED, Constants.LOCALE_US));
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT,"Speech recognition demo");
			startActivityForResult(intent, Constants.VOICE_RECOGNITION_REQUEST_CODE);
		}catch (ActivityNotFoundException a){
			Toast.makeText(getApplicationContext(), getString(R.string.ttsNeeded), Toast.LENGTH_LONG).show();
			enableButtons(true);
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {   	
	    super.onActivityResult(requestCode, resultCode, data);
	    // A cancelled recognition or any other request code only enables the buttons again and
	    // leaves both lists as they were.
	    if (requestCode == Constants.VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {	        
	        // The stored-word list is emptied while the matches are on screen, so only the results
	        // list can be tapped.
	        stopWordList_Editable.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>()));
	        ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	        stopWordList_Results.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, matches));
	        // Picking a match stores it, then refreshListView clears the matches and reloads the
	        // stored words, and only then are the buttons enabled.
	        stopWordList_Results.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View view,	int position, long id) {
					storeStopWord(((TextView) view).getText().toString());
					refreshListView();
					enableButtons(true);
				}
			});
	        Toast.makeText(this, getString(R.string.chooseOneResult), Toast.LENGTH_SHORT).show();
	    }else{
	    	enableButtons(true);
	    }
	}
	
	private void storeStopWord(String stopWord){
		// The existence check keeps duplicates out; either way a toast quotes the word, for
		// example 'stop' followed by the already-exists message.
		boolean found = DBAdapter.checkIfStopWordExists(Constants.dba, stopWord);
		
		if(!found){
			DBAdapter.addStopWord(Constants.dba, stopWord);
			Toast.makeText(this, "'" + stopWord + "' " + getString(R.string.newStopWordStored), Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(this, "'" + stopWord + "' " + getString(R.string.stopWordAlreadyExists), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Both buttons are always switched together.
	 */
	private void enableButtons(boolean enabled){
		startTalkingButton.setEnabled(enabled);
		infoButton.setEnabled(enabled);
	}
	
	private void askToRemove(final String wordToRemove) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setIcon(R.drawable.warning);
	    builder.setTitle(R.string.atentionMsg);
	    builder.setMessage(getString(R.string.permissionToDeleteStopWordMsg));
	    // The negative button has an empty handler, so No just dismisses the dialog and keeps the
	    // word.
	    builder.setNegativeButton(getString(R.string.noMsg), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	
	        }
	    });
	    builder.setPositiveButton(getString(R.string.yesMsg), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
    			// Deletion happens before the refresh so the reloaded list no longer shows the
    			// word.
    			removeStopWord(wordToRemove);
    			refreshListView();
	        }
	    });
	    
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	private void removeStopWord(String stopWord){
		DBAdapter.deleteStopWord(Constants.dba, stopWord);
		Toast.makeText(this, "'" + stopWord + "' " + getString(R.string.stopWordRemoved), Toast.LENGTH_SHORT).show(); 
	}
	
	/**
	 * Called from onCreate, after a match is stored and after a word is deleted; each call
	 * replaces both adapters and leaves the results list empty.
	 */
	private void refreshListView(){
		stopWordList_Results.setAdapter(new ArrayAdapter<String>(StopWordActivity.this, android.R.layout.simple_list_item_1, new ArrayList<String>()));
		stopWordList_Editable.setAdapter(new ArrayAdapter<String>(StopWordActivity.this, android.R.layout.simple_list_item_1, DBAdapter.getStopWords(Constants.dba)));
	}
}
