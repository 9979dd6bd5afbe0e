package com.ralnerel.metrominder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;

import java.io.IOException;

public class MMAlertHandler extends Activity{

	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// Bundle used to get the extras from the calling activity
	Bundle extras = getIntent().getExtras();

	// Extras must carry both "Message" and "SoundName"; a missing SoundName makes the equals
	// checks below throw.
	String Message = extras.getString("Message");
	String SoundName = extras.getString("SoundName");

	String soundURL;
	Uri soundUri = null;

	// Find out which sound needs to be played
	if(SoundName.equals("alarmclock.mp3")){
	    soundURL = ("file:///android_asset/sounds/alarmclock.mp3");
	    soundUri = Uri.parse(soundURL);
	}else if(SoundName.equals("alarmclocklow.mp3")){
		soundURL = ("file:///android_asset/sounds/alarmclocklow.mp3");
		soundUri = Uri.parse(soundURL);
	}else if(SoundName.equals("rapidbeeps.mp3")){
		soundURL = ("file:///android_asset/sounds/rapidbeeps.mp3");
		soundUri = Uri.parse(soundURL);		
	}else if(SoundName.equals("singletone500hz.mp3")){
		soundURL = ("file:///android_asset/sounds/singletone500hz.mp3");
		soundUri = Uri.parse(soundURL);		
	}else if(SoundName.equals("sirenalarm.mp3")){
		soundURL = ("file:///android_asset/sounds/sirenalarm.mp3");
		soundUri = Uri.parse(soundURL);
	}else if(SoundName.equals("toysiren.mp3")){
		soundURL = ("file:///android_asset/sounds/toysiren.mp3");
		soundUri = Uri.parse(soundURL);
	}
	
	Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	// Pattern values are milliseconds: 0 delay, then 100 on, 100 off, 300 on, 100 off, 200 on.
	long[] pattern = {0, 100, 100, 300, 100, 200};

	// Start without a delay, then alternate vibrating and pausing; play once
	v.vibrate(pattern, -1);

	// MediaPlayer cannot open file:///android_asset Uris, so the sound is played from its asset's file
	// descriptor; soundUri stays null, and nothing plays, when SoundName matches none of the six names above.
	if (soundUri != null) {
		try {
			AssetFileDescriptor afd = getAssets().openFd(soundUri.getPath().substring("/android_asset/".length()));
			MediaPlayer mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	sendMetroMinderAlert(Message, SoundName);
	}

	/**
	 * Shows a single-button dialog; Close finishes this activity, so the alert screen lives only
	 * as long as the dialog.
	 */
	public void sendMetroMinderAlert(String Message, String Soundname) {
	AlertDialog.Builder metroMinderAlert = new AlertDialog.Builder(this);
	metroMinderAlert 
	.setTitle("MetroMinder")
	.setMessage(Message)
	.setNeutralButton("Close", new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialogInterface, int i) {
	finish();
	}

	})
	.show();
	}
}
