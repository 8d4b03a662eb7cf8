/*
 * Plays the app's beep sounds through one MediaPlayer shared by all play methods. Each play method
 * sets a raw resource as the data source, then prepares and starts it on the calling thread and
 * waits there until playback is over. It then stops and resets the player so the next call can set
 * a data source again. The beep comes from the BEEP_TYPE preference, except for the fixed long
 * beep. stop resets the player for reuse, while finish releases it for good.
 */
package com.dorteno.Alarma.Utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;

import com.dorteno.Alarma.MainActivity;
import com.dorteno.Alarma.R;

import java.io.IOException;

public class SoundUtils implements OnPreparedListener, OnErrorListener{

	//-------------------------------------------------//
	// Intance variables
	//-------------------------------------------------//
	
	private Context context;
	/**
	 * Starts idle in the constructor and returns to idle through reset after each play, on error
	 * or in stop; finish sets it to null.
	 */
	private MediaPlayer player;
	
	//-------------------------------------------------//
	// Constructor
	//-------------------------------------------------//
	
	public SoundUtils(Context context){
		this.context = context;
		player = new MediaPlayer(); 
		player.setOnPreparedListener(this);
		player.setOnErrorListener(this);
	}
	
	//-------------------------------------------------//
	// Interface methods
	//-------------------------------------------------//
	
	public void onPrepared(MediaPlayer player) {
		
	}
	
	/**
	 * Reset brings the player back to idle after a playback error; returning true marks the error
	 * handled, so MediaPlayer does not also report completion.
	 */
	public boolean onError(MediaPlayer mp, int arg1, int arg2) {
		player.reset();
		return true;
	}

	//-------------------------------------------------//
	// Public methods
	//-------------------------------------------------//
	
	public void playSingleLongBeep(){
		//Getting the beep uri
		Uri myUri = Uri.parse("android.resource://com.dorteno.Alarma/" + R.raw.long_beep);
	    //Setting the stream type
	    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
	    // The URI names the raw resource by its id within the app package; prepare runs
	    // synchronously, so start can follow at once.
	    try {
	        player.setDataSource(context, myUri);
	        player.prepare();
	        player.setLooping(false);
	        player.setVolume(1, 1);
	    	player.start();
	    	// Polls until the non-looping sound finishes, blocking the calling thread for the
	    	// length of the sound.
	    	while(player.isPlaying()){}
	    	player.stop();
	    	player.reset();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// A failed prepare leaves the data source set; reset lets the next play set one again.
			player.reset();
			e.printStackTrace();
		}
	}
	
	public void playBeeps(int number){
		//Getting the beep uri
		Uri myUri = Uri.parse("android.resource://com.dorteno.Alarma/" + getSelectedBeepType());
	    //Setting the stream type
	    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
	    try {
	        player.setDataSource(context, myUri);
	        player.setLooping(false);
	        player.setVolume(1, 1);
	        // stop leaves the player stopped, and prepare is allowed from that state, so the one
	        // data source replays number times; for example 3 plays the beep three times, while 0
	        // or a negative number plays nothing before the reset.
	        for(int i=0;i<number;i++){
	        	player.prepare();
	        	player.start();
	        	while(player.isPlaying()){}
	        	player.stop();
	        }
	        player.reset();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			player.reset();
			e.printStackTrace();
		}
	}

	public void playBeepLoop(){
		//Getting the beep uri
		Uri myUri = Uri.parse("android.resource://com.dorteno.Alarma/" + getSelectedBeepType());
	    //Setting the stream type
	    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
	    try {
	        player.setDataSource(context, myUri);
	        player.prepare();
	        // Looping never ends by itself, so the thread sleeps for MAX_TIME_RINGING, 30000 ms,
	        // and then stops the sound.
	        player.setLooping(true);
	        player.setVolume(1, 1);
	    	player.start();
	    	Thread.sleep(Constants.MAX_TIME_RINGING);
	    	player.stop();
	    	player.reset();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			player.reset();
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Plays the selected beep once, the same way playSingleLongBeep plays the long beep.
	 */
	public void playSampleBeep(){
		//Getting the beep uri
		Uri myUri = Uri.parse("android.resource://com.dorteno.Alarma/" + getSelectedBeepType());
	    //Setting the stream type
	    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
	    try {
	        player.setDataSource(context, myUri);
	        player.prepare();
	        player.setLooping(false);
	        player.setVolume(1, 1);
	    	player.start();
	    	while(player.isPlaying()){}
	    	player.stop();
	    	player.reset();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			player.reset();
			e.printStackTrace();
		}
	}
	
	public void stop() {
		if(player != null){
			// stop is not allowed once a play method has ended with reset.
			if(player.isPlaying()) player.stop();
			player.reset();
		}
	}

	/**
	 * After finish the player is null, so stop and finish become no-ops, and no play method may be
	 * called again.
	 */
	public void finish() {
		if(player != null){
			if(player.isPlaying()) player.stop();
			player.release();
			player = null;
		}
	}

	//-------------------------------------------------//
	// Private methods
	//-------------------------------------------------//
	
	private int getSelectedBeepType(){
		// Preference values 1 to 12 pick beep_1 to beep_12; the default 0 or any other value keeps
		// beep_1. Each branch reads the preference again.
		int selectedType = R.raw.beep_1;
		
		if(MainActivity.myPreferences.getInt(Constants.BEEP_TYPE, 0) == 1)
			selectedType = R.raw.beep_1;
		else if(MainActivity.myPreferences.getInt(Constants.BEEP_TYPE, 0) == 2)
			selectedType = R.raw.beep_2;
		else if(MainActivity.myPreferences.getInt(Constants.BEEP_TYPE, 0) == 3)
			selectedType = R.raw.beep_3;
		else if(MainActivity.myPreferences.getInt(Constants.BEEP_TYPE, 0) == 4)
			selectedType = R.raw.beep_4;
		else if(MainActivity.myPreferences.getInt(Constants.BEEP_TYPE, 0) == 5)
			selectedType = R.raw.beep_5;
		else if(MainActivity.myPreferences.getInt(Constants.BEEP_TYPE, 0) == 6)
			selectedType = R.raw.beep_6;
		else if(MainActivity.myPreferences.getInt(Constants.BEEP_TYPE, 0) == 7)
			selectedType = R.raw.beep_7;
		else if(MainActivity.myPreferences.getInt(Constants.BEEP_TYPE, 0) == 8)
			selectedType = R.raw.beep_8;
		else if(MainActivity.myPreferences.getInt(Constants.BEEP_TYPE, 0) == 9)
			selectedType = R.raw.beep_9;
		else if(MainActivity.myPreferences.getInt(Constants.BEEP_TYPE, 0) == 10)
			selectedType = R.raw.beep_10;
		else if(MainActivity.myPreferences.getInt(Constants.BEEP_TYPE, 0) == 11)
			selectedType = R.raw.beep_11;
		else if(MainActivity.myPreferences.getInt(Constants.BEEP_TYPE, 0) == 12)
			selectedType = R.raw.beep_12;
		
		return selectedType;
	}
}
