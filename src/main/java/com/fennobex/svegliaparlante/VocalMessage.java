/*
 * Android activity that edits the spoken part of an alarm: the phrase text, an optional recorded
 * audio file, where the time is spoken relative to the phrase, how often the phrase repeats, and a
 * fade-in option. onCreate copies the values passed in the launching intent into *_original fields
 * and working copies, then wires widgets whose listeners change only the working copies. The
 * microphone button and the audio checkbox start AudioMsgRecordDialog for a result, and
 * onActivityResult takes back its uri, audio flag and file name. Save and Back both call saveValue
 * to return the working values with RESULT_OK before finishing, while Revert finishes without
 * setting a result.
 */
package com.fennobex.svegliaparlante;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VocalMessage extends Activity{
	private static final String LOG_TAG = "VocalMessage";
	/**
	 * Request code sent by openRecordDialog and matched in onActivityResult; results carrying any
	 * other code are ignored.
	 */
	private static final int REQUEST_CODE_AUDIORECORD = 1; 
	/**
	 * The three SD_* codes are what checkingSD returns; onCreate only tests for SD_AVAILABLE, so
	 * read-only storage is handled like missing storage.
	 */
	public static final int SD_AVAILABLE = 1;
	public static final int SD_NOT_AVAILABLE = 0;
	public static final int SD_READ_ONLY = 2;
	
	private EditText phrasetxt;
	private String phrasetxt_original;
	private Button mSaveBtn;
	private Button mRevertBtn;
	private ImageButton mMicBtn;
	private Button mPhraseOkBtn;
	
	private TextView audiofilenametxt;
	private boolean audiomsg = false;
	private boolean audiomsg_original = false;
	private String audiofilename = "";
	private String audiofilename_original = "";
	/**
	 * Received from the caller and only passed on to the recording dialog; it is not part of the
	 * result.
	 */
	private int volume = 0;
	private boolean folderAvailable = false;
	private int sd = 0;
	private CheckBox audiochkbox;
	/**
	 * Stays null until the recording dialog returns one, and is put in the result as "uri" even
	 * when still null.
	 */
	private Uri audiouri = null;
	/**
	 * Text appended to the phrase by labelclick.
	 */
	private String labeltxt = "";
	private RadioButton mNo_time;
	private RadioButton mTime_after;
	private RadioButton mTime_after_before;
	private RadioButton mTime_before;
	private RadioGroup rgroup_saytime;
	/**
	 * Code for where the time is spoken: 0 after the phrase, 1 not at all, 2 before and after, 4
	 * before; the same codes are read in onCreate and set by the radio listener.
	 */
	private int sayTime;
	private int sayTime_original;
	private RadioGroup rgroup_degree;
	private boolean fadeinTts;
	private boolean fadeintts_original;
	private Spinner spinner_loop;
	/**
	 * Repeat code: 0 repeats without end, while 1, 2, 3 and 5 are repeat counts, as listed in
	 * onCreate.
	 */
	private int repeatTts;
	private int repeattts_original;
	private CheckBox mTts_frase_fadein;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vocal_message);
    	Bundle bundle = getIntent().getExtras();
    	// The fadeintts, repeattts and saytime extras are cast and unboxed, so the caller must
    	// supply them or a NullPointerException is thrown; audiofilename is later read with
    	// length(), so it is expected to be non-null.
    	phrasetxt_original = (String) bundle.get("phrasetxt");
    	audiomsg_original = bundle.getBoolean("audiomsg");
    	audiofilename_original = bundle.getString("audiofilename");
    	fadeintts_original = (Boolean) bundle.get("fadeintts");
    	repeattts_original  = (Integer) bundle.get("repeattts");
    	volume = bundle.getInt("volume");
    	audiomsg = audiomsg_original;
    	audiofilename = audiofilename_original;
    	labeltxt = bundle.getString("label");
    	// The chained assignment starts sayTime equal to the original, so saving without touching
    	// the radio group returns the value received.
    	sayTime = sayTime_original = (Integer) bundle.get("saytime");
    	fadeinTts = fadeintts_original;
    	repeatTts = repeattts_original;
    	
    	mSaveBtn = findViewById(R.id.save);
	    mSaveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveValue();
				finish();
			}
		});
	    mRevertBtn = findViewById(R.id.revert);
	    mRevertBtn.setOnClickListener(new View.OnClickListener(){
	    	public void onClick(View v) {
	    		finish();
	    	}
	    });
	    phrasetxt = findViewById(R.id.idtext); 
	    // On API level 10 and older the edit field gets explicit white background and black text.
	    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){
	    	phrasetxt.setBackgroundColor(getResources().getColor(R.color.white));
	    	phrasetxt.setTextColor(getResources().getColor(R.color.black));
	    }
    		phrasetxt.setText(phrasetxt_original);
    	
	    mMicBtn = findViewById(R.id.microfonoid);
	    mMicBtn.setOnClickListener(new View.OnClickListener(){
	    	public void onClick(View v) {
	    		openRecordDialog();
	    	}
	    });
	    
	    audiofilenametxt = findViewById(R.id.txtaudiofilename);
	    audiofilenametxt.setText(audiofilename_original);
	    audiochkbox = findViewById(R.id.audiovocalchkbox);
    	audiochkbox.setChecked(audiomsg_original);
    	audiochkbox.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v) {
    		    audiomsg = ((CheckBox) v).isChecked();
	    		if(audiomsg){
	    			audiofilenametxt.setTextColor(getResources().getColor(R.color.white));
	    			audiofilenametxt.setEnabled(true);
	    			audiofilenametxt.setVisibility(View.VISIBLE);
	    			mMicBtn.setImageResource(R.drawable.microfonobtn);
	    			mMicBtn.setEnabled(true);
	    			// Ticking the box while no file name is set opens the recorder at once, so an
	    			// enabled audio message normally has a file.
	    			if(audiofilename.length() < 1){
	    			   openRecordDialog();
	    			}
	    		} else {
	    			audiofilenametxt.setEnabled(false);
	    			audiofilenametxt.setTextColor(getResources().getColor(R.color.mygrey));
	    			mMicBtn.setImageResource(R.drawable.microfonobtndis);
	    			audiofilenametxt.setVisibility(View.GONE);
	    			mMicBtn.setEnabled(false);
	    		}
    		}
	    });
	    /*controllo se attivo o no lo switch*/
	    if(audiomsg_original){
				audiofilenametxt.setTextColor(getResources().getColor(R.color.white));
				audiofilenametxt.setEnabled(true);
				mMicBtn.setImageResource(R.drawable.microfonobtn);
				mMicBtn.setEnabled(true);
				
				audiofilenametxt.setVisibility(View.VISIBLE);
		} else {
				audiofilenametxt.setTextColor(getResources().getColor(R.color.mygrey));
				mMicBtn.setEnabled(false);
				audiofilenametxt.setVisibility(View.GONE);
		}
	    
	    //controllo se presente la SD Card
	    sd = checkingSD();
	    // Runs after the audio setup so it can override it: with storage missing or read-only (for
	    // example MEDIA_MOUNTED_READ_ONLY gives SD_READ_ONLY), the checkbox and microphone are
	    // disabled and the file label shows an error.
	    if(sd == SD_AVAILABLE){
	    	audiofilenametxt.setEnabled(true);
	    } else {
	    	/*
	    	 * Messaggio che indica la non disponibilità della SD Card
	    	 */
	    	Toast.makeText(getApplicationContext(), getString(R.string.sd_not_available), Toast.LENGTH_SHORT).show();
	    	// The error text shows even when audio was off.
	    	audiofilenametxt.setVisibility(View.VISIBLE);
	    	audiofilenametxt.setTextColor(getResources().getColor(R.color.myred));
	    	audiofilenametxt.setText(getString(R.string.sd_not_available));
	    	audiochkbox.setEnabled(false);
	    	mMicBtn.setImageResource(R.drawable.microfonobtndis);
	    	mMicBtn.setEnabled(false);
	    }
	    
    	mNo_time = findViewById(R.id.no_time); 
    	mTime_before = findViewById(R.id.time_before_the_phrase);
    	mTime_after = findViewById(R.id.time_after_phrase);
    	mTime_after_before = findViewById(R.id.time_after_and_before_phrase);
    	
    	// Any code other than 0, 1, 2 or 4 leaves no button checked, while sayTime keeps the
    	// received value.
    	if(sayTime_original ==0){
    		mTime_after.setChecked(true);
	    } else if(sayTime_original ==1){
	    	mNo_time.setChecked(true);
	    } else if(sayTime_original ==4){
	    	mTime_before.setChecked(true);
	    } else if(sayTime_original ==2){
	    	mTime_after_before.setChecked(true);
	    }
    	
	    rgroup_saytime = findViewById(R.id.timeradiobt_group);
	    // Each checked button sets the matching sayTime code; an unknown id leaves sayTime
	    // unchanged.
	    rgroup_saytime.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the RadioButton selected
            	if (checkedId == R.id.time_after_phrase){
            		sayTime=0;
            	} else if (checkedId == R.id.no_time){
            		sayTime=1;
            	} else if (checkedId == R.id.time_after_and_before_phrase){
            		sayTime=2;
            	} else if (checkedId == R.id.time_before_the_phrase){
            		sayTime=4;
            	}
            }
	    });
	    
	    mTts_frase_fadein = findViewById(R.id.tts_frase_fadein);
		// The box is set before its listener is attached, so fadeinTts keeps the received value
		// until the user clicks it.
		mTts_frase_fadein.setChecked(fadeintts_original);
		mTts_frase_fadein.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v) {
    			fadeinTts = ((CheckBox) v).isChecked();
    		}
		});
		
	    spinner_loop = findViewById(R.id.spinner_loop);
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.spinner_loop_array, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner_loop.setAdapter(adapter);
	    
	    /*repeattts_original
	     0 -> ripetizione infinita
	     1 -> cicla una volta
	     2 -> cicla due volte
	     3 -> cicla tre volte
	     5 -> cicla cinque volte
	     */
	    if(repeattts_original == 0){
	    	spinner_loop.setSelection(4);
	    	mTts_frase_fadein.setEnabled(true);
	    } else if(repeattts_original == 1){
	    	spinner_loop.setSelection(0);
	    	mTts_frase_fadein.setChecked(false);
	    	mTts_frase_fadein.setEnabled(false);
	    } else if(repeattts_original == 2){
	    	spinner_loop.setSelection(1);
	    	mTts_frase_fadein.setChecked(false);
	    	mTts_frase_fadein.setEnabled(false);
	    } else if(repeattts_original == 3){
	    	spinner_loop.setSelection(2);
	    	mTts_frase_fadein.setEnabled(false);
	    	mTts_frase_fadein.setChecked(false);
	    } else if(repeattts_original  == 5){
	    	spinner_loop.setSelection(3);
	    	mTts_frase_fadein.setEnabled(false);
	    	mTts_frase_fadein.setChecked(false);
	    }
	    
	    spinner_loop.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Position 4 only re-enables the box and leaves fadeinTts as it is, so the user must
            // tick it again; positions 0 to 3 also force fadeinTts to false, keeping it consistent
            // with the box.
            public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {  
	    	    //ripetizione infinita
	    		if(position == 4){
	    			mTts_frase_fadein.setEnabled(true);
	    			repeatTts = 0;
	    		//ripeti una volta
	    		} else if(position == 0){
	    			mTts_frase_fadein.setEnabled(false);
	    			mTts_frase_fadein.setChecked(false);
	    			fadeinTts = false;
	    			repeatTts = 1;
	    		//ripeti due volte
	    		} else if(position == 1){
	    			mTts_frase_fadein.setEnabled(false);
	    			mTts_frase_fadein.setChecked(false);
	    			repeatTts = 2;
	    			fadeinTts = false;
	    		//ripeti tre volte
	    		} else if(position == 2){
	    			mTts_frase_fadein.setEnabled(false);
	    			mTts_frase_fadein.setChecked(false);
	    			repeatTts = 3;
	    			fadeinTts = false;
	    		//ripeti cinque volte
	    		} else if(position == 3){
	    			mTts_frase_fadein.setEnabled(false);
	    			mTts_frase_fadein.setChecked(false);
	    			repeatTts = 5;
	    			fadeinTts = false;
	    		}
            }
            
            public void onNothingSelected(AdapterView<?> parent) {
            	mTts_frase_fadein.setEnabled(false);
            }
	    });
    } //fine onCreate
	
	@Override 
	public void onPause(){
	   super.onPause();		
	}
	
	/**
	 * Maps Environment.getExternalStorageState to one of the SD_* codes; any state other than
	 * mounted or mounted read-only, such as removed, gives SD_NOT_AVAILABLE.
	 */
	public int checkingSD(){
		String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // la sdcard c'è ed è scrivibile
	    	return SD_AVAILABLE;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // la sdcard c'è ma è protetta da scrittura
	    	return SD_READ_ONLY;
	    } else {
	        return SD_NOT_AVAILABLE;    	
	    }
	}
	
	/*
	 * return true se la creazione avviene andata a buon fine o la directory già esiste, false altrimenti
	 */
	public boolean createFolder(String folder){
		boolean esito = false;
		try{
			File f = new File(folder);
			if (f.exists() || f.mkdirs()) {
				esito = true;
            }
		}catch (Exception e){
			esito = false;
		}
		return esito;
	}
	
	/**
	 * Copies a file in 1024-byte chunks. If the target is missing, it is written in append mode,
	 * which on a new file equals a plain write, and the name is recorded. If it exists, a
	 * non-cancelable dialog asks whether to overwrite, and Yes rewrites it with append off.
	 */
	private void copyfile(String from, String to, final String audiofilename){
        try {
        	final File f1 = new File(from);
            final File f2 = new File(to);
            if (!f2.exists()){ //controllo se il file esiste
                InputStream in = new FileInputStream(f1);
                OutputStream out = new FileOutputStream(f2, true);
                byte[] buf = new byte[1024];
                int len;
	            // read returns -1 at end of stream, which ends the loop.
	            while ((len = in.read(buf)) > 0){
	                out.write(buf, 0, len);
	            }
	            in.close();
	            out.close();
	            this.audiofilename = audiofilename;
	            audiofilenametxt.setText(audiofilename);
	            Toast.makeText(getApplicationContext(), getString(R.string.file_saved), Toast.LENGTH_SHORT).show();
            }else{
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setMessage(getString(R.string.dialog_file_exists_message))
            	       .setTitle(R.string.dialog_file_exists_title)
            	       .setCancelable(false)
            	       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            	           public void onClick(DialogInterface dialog, int id) {
            	        	   try{
                               InputStream in = new FileInputStream(f1);
                               //Overwrite the file.
                               OutputStream out = new FileOutputStream(f2, false);

                               byte[] buf = new byte[1024];
                               int len;
                               while ((len = in.read(buf)) > 0){
                                 out.write(buf, 0, len);
                               }
                               in.close();
                               out.close();
                               Toast.makeText(getApplicationContext(), getString(R.string.file_saved), Toast.LENGTH_SHORT).show();
                               
                               }catch (Exception e){
                            	   Log.e("AUDIORECORD", e.getMessage()+" in questa specifica directory.");
                               }
            	        	   dialog.dismiss();
            	           }
            	       })
            	       .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            	           public void onClick(DialogInterface dialog, int id) {
            	                dialog.dismiss();
            	           }
            	       });
            	builder.create().show();
                           
            }
        }catch (FileNotFoundException ex) {
       	 Log.e("AUDIORECORD", ex.getMessage()+" in questa specifica directory.");
       	 this.audiofilename = "";
       	 audiofilenametxt.setText(getString(R.string.error));
       } catch(IOException e1){
    	   Log.e("AUDIORECORD", e1.getMessage());
    	   this.audiofilename = "";
    	   audiofilenametxt.setText(getString(R.string.error));
       }
    }
	
	/**
	 * Removes the MediaStore row whose DATA column equals the file's absolute path; the content
	 * URI is chosen from that path, and the file on disk is not touched by this call.
	 */
	public void deleteEntry(String path, String fileName) {
        File file = new File(path, fileName);
        Uri entryuri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // Perform Deletion.
        getContentResolver().delete(entryuri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
    }
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	/**
	 * Deletes the file on disk and clears the label only on success; the audiofilename field keeps
	 * its value in both cases.
	 */
	public void deleteAudiofile(String file){
		File f = new File(file);
		if(f.delete()){
			Toast.makeText(getApplicationContext(), getString(R.string.filedeleted), Toast.LENGTH_LONG).show();
			audiofilenametxt.setText("");
		}else{
			Toast.makeText(getApplicationContext(), getString(R.string.filedeleted_error), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds the result from the working copies. Empty text yields an empty string rather than the
	 * single-space fallback, which applies only to null. "vocalAudioR" is always true.
	 */
	private void saveValue() {
		Intent mIntent = new Intent();
		if(phrasetxt.getText() != null){
			mIntent.putExtra("phrasetxt",phrasetxt.getText().toString());
		} else {
			mIntent.putExtra("phrasetxt"," ");
		}
		mIntent.putExtra("uri", audiouri);
		mIntent.putExtra("vocalAudioR", true);
		mIntent.putExtra("audiofilename", audiofilename);
		mIntent.putExtra("audiomsg", audiomsg);
		mIntent.putExtra("saytime", sayTime);
		mIntent.putExtra("fadeintts", fadeinTts);
		mIntent.putExtra("repeattts", repeatTts);
	    setResult(RESULT_OK, mIntent);
	}
	
	@Override
	public void onBackPressed() {
		saveValue();
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(requestCode == REQUEST_CODE_AUDIORECORD && intent != null){
				try{
					Bundle extra = intent.getExtras(); //stiamo ricevendo la risposta dal messaggio vocale
					audiouri = ((Uri)extra.get("uri"));
					audiomsg = extra.getBoolean("audiomsg");
					audiofilename = extra.getString("audiofilename");
					audiofilenametxt.setText(audiofilename);
					audiofilenametxt.setTextColor(getResources().getColor(R.color.white));
					audiofilenametxt.setEnabled(true);
					audiofilenametxt.setVisibility(View.VISIBLE);
				}catch (Exception e) {
					Log.e("VOCALMESSAGE", "Exception on ActivityResult "+e.getMessage());
				}
		}
	}
	
	/**
	 * Passes the current working values rather than the originals, so the recorder sees any file
	 * chosen earlier in this session.
	 */
	private void openRecordDialog(){
		Intent i = new Intent(VocalMessage.this, AudioMsgRecordDialog.class);
		i.putExtra("audiomsg", audiomsg);
		i.putExtra("audiofilename", audiofilename);
		i.putExtra("volume", volume);
		startActivityForResult(i, REQUEST_CODE_AUDIORECORD);
	}
	
	/**
	 * Adds the label after a space, so a phrase "Wake up" with label "Gym" becomes "Wake up Gym".
	 */
	public void labelclick(View view) {
		if (phrasetxt.getText() != null)
			phrasetxt.setText(phrasetxt.getText().toString()+" "+labeltxt);
		else
			phrasetxt.setText(labeltxt);
	}
	
	/**
	 * Filename filter that accepts names ending with ext; the match is case-sensitive, so with
	 * ".mp3" the name "a.MP3" is rejected.
	 */
	class OnlyExt implements FilenameFilter {
		String ext;

		public OnlyExt(String ext) {
			this.ext = ext;
		}
			public boolean accept(File dir, String name) {
			return name.endsWith(ext);
		}
	}

}
