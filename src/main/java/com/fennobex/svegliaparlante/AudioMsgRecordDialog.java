/*
 * Lets the user record a microphone message into a 3GP file under the FOLDER directory of external
 * storage, then returns that file to the caller. onCreate picks the file name and shows it. The
 * single button toggles between startRecording and stopRecording, depending on whether recorder is
 * null. The recorder field is the state they share: it is non-null only while a recording runs.
 * stopRecording is the only path that sets a result and finishes.
 */
package com.fennobex.svegliaparlante;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records the audio message with the microphone and hands its name back to VocalMessage.
 */
public class AudioMsgRecordDialog extends Activity{
	private static final String LOG_TAG = "AudioMsgRecordDialog";
	public static final String FOLDER = "svegliaparlante";
	
	private String audiofilename;
	private File audiofile;
	private MediaRecorder recorder = null;
	private Button mRecordBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_msg_record_dialog);
		setTitle(R.string.audio_message);
		Bundle bundle = getIntent().getExtras();
		// The caller's name is reused, so recording again overwrites that file.
		audiofilename = bundle.getString("audiofilename");
		if(audiofilename == null || audiofilename.length() < 1){
			// With a missing or empty name, a fresh name is made from the current time in the
			// pattern yyyyMMdd_HHmmss plus ".3gp": 15 characters, then the extension.
			audiofilename = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".3gp";
		}
		audiofile = new File(new File(Environment.getExternalStorageDirectory(), FOLDER), audiofilename);
		((TextView)findViewById(R.id.recordfilename)).setText(audiofilename);
		
		mRecordBtn = findViewById(R.id.recordbtn);
		mRecordBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A null recorder means idle. A failed start resets it to null, so the next click
				// tries again.
				if(recorder == null){
					startRecording();
				} else {
					stopRecording();
				}
			}
		});
	}
	
	private void startRecording(){
		// Creates the folder on first use so MediaRecorder can open the output path. The boolean
		// result is ignored.
		audiofile.getParentFile().mkdirs();
		recorder = new MediaRecorder();
		// MediaRecorder requires this order: source, then format, then encoder, then output file,
		// then prepare and start.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(audiofile.getAbsolutePath());
		try{
			recorder.prepare();
			recorder.start();
			mRecordBtn.setText(R.string.stop);
		}catch (Exception e){
			Log.e(LOG_TAG, "Recording not started "+e.getMessage());
			// On failure the recorder is released and cleared, so the button stays in record mode
			// and onDestroy has nothing left to release.
			recorder.release();
			recorder = null;
			Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void stopRecording(){
		recorder.stop();
		recorder.release();
		recorder = null;
		Intent mIntent = new Intent();
		// The reply carries the file as a file URI, two true flags and the bare file name.
		mIntent.putExtra("uri", Uri.fromFile(audiofile));
		mIntent.putExtra("vocalAudioR", true);
		mIntent.putExtra("audiomsg", true);
		mIntent.putExtra("audiofilename", audiofilename);
		setResult(RESULT_OK, mIntent);
		finish();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Leaving with Back while recording frees the microphone.
		if(recorder != null){
			recorder.release();
		}
	}
}
