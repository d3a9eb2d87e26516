/*
 * Every extra is read from a JVM system property with a default, so one run can try other inputs.
 * For example, -Dsaytime=2 or -Dstorage set to another Environment state. It asserts nothing and
 * only prints the screen's state and the reply, so it fails only if opening or saving throws.
 */
package com.fennobex.svegliaparlante;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts VocalMessage as the alarm editor does, on Robolectric's stand-in device, shows the screen,
 * presses Save and prints the result. Run only by name: mvn -q test -Dtest=VocalMessageExample
 */
@RunWith(RobolectricTestRunner.class)
public class VocalMessageExample {

	@Test
	public void run() {
		Intent i = new Intent();
		i.setClassName("com.fennobex.svegliaparlante", VocalMessage.class.getName());
		i.putExtra("phrasetxt", System.getProperty("phrasetxt", "Good morning"));
		i.putExtra("label", System.getProperty("label", "Work"));
		// Integer.getInteger returns the default 0 when the property is missing or not a number.
		i.putExtra("saytime", Integer.getInteger("saytime", 0));
		i.putExtra("repeattts", Integer.getInteger("repeattts", 0));
		// Boolean.getBoolean is true only when the property equals "true", ignoring case.
		// Otherwise it is false.
		i.putExtra("fadeintts", Boolean.getBoolean("fadeintts"));
		i.putExtra("audiomsg", Boolean.getBoolean("audiomsg"));
		i.putExtra("audiofilename", System.getProperty("audiofilename", ""));
		i.putExtra("volume", Integer.getInteger("volume", 5));
		// The storage state is set before the activity is built, so the printed audio controls
		// reflect it.
		VocalMessage a = VocalMessageTest.open(i, System.getProperty("storage", Environment.MEDIA_MOUNTED));

		// With no radio button checked, the id is -1 and findViewById returns null, which prints
		// as "none".
		RadioButton time = a.findViewById(((RadioGroup) a.findViewById(R.id.timeradiobt_group)).getCheckedRadioButtonId());
		CheckBox audio = a.findViewById(R.id.audiovocalchkbox);
		CheckBox fade = a.findViewById(R.id.tts_frase_fadein);
		System.out.println("phrase: " + ((TextView) a.findViewById(R.id.idtext)).getText());
		System.out.println("file label: " + ((TextView) a.findViewById(R.id.txtaudiofilename)).getText());
		System.out.println("say time: " + (time == null ? "none" : time.getText()));
		System.out.println("repeat: " + ((Spinner) a.findViewById(R.id.spinner_loop)).getSelectedItem());
		System.out.println("audio message: checked " + audio.isChecked() + ", enabled " + audio.isEnabled()
				+ "; microphone enabled " + a.findViewById(R.id.microfonoid).isEnabled());
		System.out.println("fade in: checked " + fade.isChecked() + ", enabled " + fade.isEnabled());

		a.findViewById(R.id.save).performClick();
		System.out.println("result code: " + shadowOf(a).getResultCode());
		Bundle extras = shadowOf(a).getResultIntent().getExtras();
		// Prints every reply extra. The order follows the Bundle's key set and is not fixed.
		for (String key : extras.keySet()) {
			System.out.println("  " + key + " = " + extras.get(key));
		}
	}
}
