/*
 * Robolectric tests drive AudioMsgRecordDialog through one record-and-stop cycle, starting from
 * the intent VocalMessage launches. record builds the dialog from that intent, clicks the button
 * twice and checks the recorder's output path, the finish and each reply extra. It returns the
 * reply so a test can feed it back to VocalMessage. One test checks that a passed name is kept;
 * the other checks that a generated name reaches VocalMessage's label and its Save result.
 */
package com.fennobex.svegliaparlante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioMsgRecordDialogTest {

	private static Intent record(Intent started) {
		AudioMsgRecordDialog d = Robolectric.buildActivity(AudioMsgRecordDialog.class, started).setup().get();
		String name = ((TextView) d.findViewById(R.id.recordfilename)).getText().toString();
		// Rebuilds the expected path the way the dialog does: storage root, then FOLDER, then the
		// shown name.
		File file = new File(new File(Environment.getExternalStorageDirectory(), AudioMsgRecordDialog.FOLDER), name);
		d.findViewById(R.id.recordbtn).performClick();
		assertEquals(d.getString(R.string.stop), ((TextView) d.findViewById(R.id.recordbtn)).getText().toString());
		// recorder is private, so reflection reads it while it is non-null, between the two
		// clicks.
		MediaRecorder recorder = ReflectionHelpers.getField(d, "recorder");
		assertEquals(file.getAbsolutePath(), shadowOf(recorder).getOutputPath());
		d.findViewById(R.id.recordbtn).performClick();
		assertTrue(d.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		Intent reply = shadowOf(d).getResultIntent();
		assertEquals(Uri.fromFile(file), reply.getParcelableExtra("uri"));
		assertTrue(reply.getBooleanExtra("vocalAudioR", false));
		assertTrue(reply.getBooleanExtra("audiomsg", false));
		assertEquals(name, reply.getStringExtra("audiofilename"));
		return reply;
	}

	@Test
	public void recordThenStopRepliesWithTheFile() {
		VocalMessage a = VocalMessageTest.open(0, 0, true, "msg.3gp");
		a.findViewById(R.id.microfonoid).performClick();
		// The microphone button passes the existing "msg.3gp", and the reply must carry the same
		// name.
		assertEquals("msg.3gp", record(shadowOf(a).getNextStartedActivity()).getStringExtra("audiofilename"));
	}

	@Test
	public void replyIsShownAndSaved() {
		// An empty name makes the dialog generate a timestamped one, which is why only the ".3gp"
		// ending is checked below.
		VocalMessage a = VocalMessageTest.open(0, 0, false, "");
		a.findViewById(R.id.audiovocalchkbox).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		Intent reply = record(started);
		// Delivers the reply to VocalMessage as the result for the intent it started.
		shadowOf(a).receiveResult(started, Activity.RESULT_OK, reply);
		String name = reply.getStringExtra("audiofilename");
		assertTrue(name.endsWith(".3gp"));
		assertEquals(name, ((TextView) a.findViewById(R.id.txtaudiofilename)).getText().toString());

		a.findViewById(R.id.save).performClick();
		Intent r = shadowOf(a).getResultIntent();
		assertEquals(name, r.getStringExtra("audiofilename"));
		assertEquals(reply.getParcelableExtra("uri"), r.getParcelableExtra("uri"));
		assertTrue(r.getBooleanExtra("audiomsg", false));
	}
}
