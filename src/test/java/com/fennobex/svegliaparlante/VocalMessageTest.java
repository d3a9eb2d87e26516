/*
 * Robolectric tests cover VocalMessage: filling the screen from extras, Save, Back and Revert, the
 * label button, the audio checkbox, storage states, and the file and media helpers. caller builds
 * the intent the alarm editor sends. open sets the storage state, creates the activity and drains
 * the main looper so posted work has run before any assertion. AudioMsgRecordDialogTest and
 * VocalMessageExample reuse both helpers.
 */
package com.fennobex.svegliaparlante;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VocalMessageTest {

	/**
	 * The phrase "Wake up", label "Work", fadeintts true and volume 7 are fixed. Only the time
	 * code, repeat count, audio flag and file name vary.
	 */
	static Intent caller(int saytime, int repeattts, boolean audiomsg, String audiofilename) {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setClassName("com.fennobex.svegliaparlante", VocalMessage.class.getName());
		i.putExtra("phrasetxt", "Wake up");
		i.putExtra("audiomsg", audiomsg);
		i.putExtra("audiofilename", audiofilename);
		i.putExtra("fadeintts", Boolean.TRUE);
		i.putExtra("repeattts", Integer.valueOf(repeattts));
		i.putExtra("volume", 7);
		i.putExtra("label", "Work");
		i.putExtra("saytime", Integer.valueOf(saytime));
		return i;
	}

	static VocalMessage open(Intent intent, String storage) {
		// This must come before building the activity, because
		// missingOrReadOnlyStorageDisablesAudio expects the state to be read during creation.
		ShadowEnvironment.setExternalStorageState(storage);
		VocalMessage activity = Robolectric.buildActivity(VocalMessage.class, intent).setup().get();
		// Runs messages posted during setup, such as spinner selection callbacks.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static VocalMessage open(int saytime, int repeattts, boolean audiomsg, String audiofilename) {
		return open(caller(saytime, repeattts, audiomsg, audiofilename), Environment.MEDIA_MOUNTED);
	}

	@Test
	public void openingShowsTheExtras() {
		// Each pair is a saytime code and the radio button expected to be checked for it.
		int[][] codes = {{0, R.id.time_after_phrase}, {1, R.id.no_time},
				{2, R.id.time_after_and_before_phrase}, {4, R.id.time_before_the_phrase}};
		for (int[] code : codes) {
			VocalMessage a = open(code[0], 3, true, "msg.3gp");
			assertTrue(((RadioButton) a.findViewById(code[1])).isChecked());
			assertEquals("Wake up", ((EditText) a.findViewById(R.id.idtext)).getText().toString());
			assertEquals("msg.3gp", ((TextView) a.findViewById(R.id.txtaudiofilename)).getText().toString());
			assertTrue(((CheckBox) a.findViewById(R.id.audiovocalchkbox)).isChecked());
			// A repeattts of 3 is expected to show as spinner position 2.
			assertEquals(2, ((Spinner) a.findViewById(R.id.spinner_loop)).getSelectedItemPosition());
			CheckBox fade = a.findViewById(R.id.tts_frase_fadein);
			// The intent passes fadeintts true, yet the box is expected to be unchecked and
			// disabled after opening.
			assertFalse(fade.isChecked());
			assertFalse(fade.isEnabled());
		}
	}

	@Test
	public void saveAndBackReturnTheEditsRevertCancels() {
		// way 0 presses Save, 1 presses Back and 2 presses Revert. Save and Back must give the
		// same OK result with the edits, while Revert only yields CANCELED.
		for (int way = 0; way < 3; way++) {
			VocalMessage a = open(1, 2, false, "");
			((EditText) a.findViewById(R.id.idtext)).setText("Good morning");
			((RadioButton) a.findViewById(R.id.time_before_the_phrase)).performClick();
			((Spinner) a.findViewById(R.id.spinner_loop)).setSelection(4);
			// Lets the spinner's selection callback run before the fade box is clicked.
			shadowOf(Looper.getMainLooper()).idle();
			((CheckBox) a.findViewById(R.id.tts_frase_fadein)).performClick();
			if (way == 0) {
				a.findViewById(R.id.save).performClick();
			} else if (way == 1) {
				a.onBackPressed();
			} else {
				a.findViewById(R.id.revert).performClick();
				assertTrue(a.isFinishing());
				assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
				continue;
			}
			assertTrue(a.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
			Intent r = shadowOf(a).getResultIntent();
			assertEquals("Good morning", r.getStringExtra("phrasetxt"));
			// No recording took place, so there is no uri extra, the name stays "" and audiomsg
			// stays false.
			assertNull(r.getParcelableExtra("uri"));
			assertTrue(r.getBooleanExtra("vocalAudioR", false));
			assertEquals("", r.getStringExtra("audiofilename"));
			assertFalse(r.getBooleanExtra("audiomsg", true));
			assertEquals(4, r.getIntExtra("saytime", -1));
			assertTrue(r.getBooleanExtra("fadeintts", false));
			// Spinner position 4 comes back as repeattts 0.
			assertEquals(0, r.getIntExtra("repeattts", -1));
		}
	}

	@Test
	public void labelButtonAppendsTheLabel() {
		VocalMessage a = open(0, 0, false, "");
		Button label = null;
		// The label button is found by its text among the touchable views. The last match wins,
		// and none leaves label null.
		for (View v : a.findViewById(R.id.idtext).getRootView().getTouchables()) {
			if (v instanceof Button && ((Button) v).getText().toString().equals(a.getString(R.string.label))) {
				label = (Button) v;
			}
		}
		label.performClick();
		// The label is appended after a space: "Wake up" plus " Work".
		assertEquals("Wake up Work", ((EditText) a.findViewById(R.id.idtext)).getText().toString());
	}

	@Test
	public void audioBoxTogglesTheMicAndOpensTheRecorder() {
		// audiomsg true starts the box checked. The first click unchecks it: the microphone is
		// disabled, the name is hidden and nothing is started. The second click checks it again
		// and launches the recorder.
		VocalMessage a = open(0, 0, true, "");
		CheckBox box = a.findViewById(R.id.audiovocalchkbox);
		box.performClick();
		assertFalse(a.findViewById(R.id.microfonoid).isEnabled());
		assertEquals(View.GONE, a.findViewById(R.id.txtaudiofilename).getVisibility());
		assertNull(shadowOf(a).getNextStartedActivity());

		box.performClick();
		assertTrue(a.findViewById(R.id.microfonoid).isEnabled());
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(AudioMsgRecordDialog.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void missingOrReadOnlyStorageDisablesAudio() {
		// Both a removed card and a read-only mount count as unavailable.
		for (String state : new String[] {Environment.MEDIA_REMOVED, Environment.MEDIA_MOUNTED_READ_ONLY}) {
			VocalMessage a = open(caller(0, 0, true, "msg.3gp"), state);
			TextView name = a.findViewById(R.id.txtaudiofilename);
			assertEquals(a.getString(R.string.sd_not_available), name.getText().toString());
			assertEquals(a.getColor(R.color.myred), name.getCurrentTextColor());
			assertFalse(a.findViewById(R.id.audiovocalchkbox).isEnabled());
			assertFalse(a.findViewById(R.id.microfonoid).isEnabled());
		}
	}

	@Test
	public void createFolderMakesNestedFoldersAndAcceptsExisting() throws Exception {
		VocalMessage a = open(0, 0, false, "");
		File nested = new File(Environment.getExternalStorageDirectory(), "a/b/c");
		// A second call on the existing path must also return true.
		assertTrue(a.createFolder(nested.getPath()));
		assertTrue(nested.isDirectory());
		assertTrue(a.createFolder(nested.getPath()));
	}

	@Test
	public void deleteAudiofileDeletesAndClearsTheLabel() throws Exception {
		VocalMessage a = open(0, 0, true, "msg.3gp");
		File f = new File(Environment.getExternalStorageDirectory(), "msg.3gp");
		assertTrue(f.createNewFile());
		// A full path is passed. The second call, on the now missing file, must show the error
		// toast instead.
		a.deleteAudiofile(f.getPath());
		assertFalse(f.exists());
		assertEquals("", ((TextView) a.findViewById(R.id.txtaudiofilename)).getText().toString());
		assertEquals(a.getString(R.string.filedeleted), ShadowToast.getTextOfLatestToast());

		a.deleteAudiofile(f.getPath());
		assertEquals(a.getString(R.string.filedeleted_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void copyfileOverwritesAnExistingFileWhenConfirmed() throws Exception {
		VocalMessage a = open(0, 0, false, "");
		File from = new File(Environment.getExternalStorageDirectory(), "new.3gp");
		File to = new File(Environment.getExternalStorageDirectory(), "old.3gp");
		Files.write(from.toPath(), "new".getBytes());
		Files.write(to.toPath(), "old audio".getBytes());
		// copyfile is private, so reflection calls it. The arguments are source path, destination
		// path and destination file name.
		Method copyfile = VocalMessage.class.getDeclaredMethod("copyfile", String.class, String.class, String.class);
		copyfile.setAccessible(true);
		copyfile.invoke(a, from.getPath(), to.getPath(), "old.3gp");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The shorter "new" must replace all of "old audio", so the destination is truncated, not
		// written over from the start.
		assertEquals("new", new String(Files.readAllBytes(to.toPath())));
	}

	/**
	 * A provider that records the arguments of its last delete and reports one row removed. Every
	 * other method is inert.
	 */
	public static class Media extends ContentProvider {
		Uri uri;
		String where;
		String[] args;

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		public int delete(Uri u, String s, String[] a) {
			uri = u;
			where = s;
			args = a;
			return 1;
		}
	}

	@Test
	public void deleteEntryRemovesTheMediaStoreRow() {
		VocalMessage a = open(0, 0, false, "");
		// Registered under the "media" authority that MediaStore URIs use, so VocalMessage's
		// delete reaches this provider.
		Media media = Robolectric.setupContentProvider(Media.class, "media");
		String dir = Environment.getExternalStorageDirectory().getPath();
		a.deleteEntry(dir, "msg.3gp");
		assertEquals("media", media.uri.getAuthority());
		// The row is picked by the DATA column equal to the file's absolute path, passed as a
		// bound argument.
		assertEquals(MediaStore.MediaColumns.DATA + "=?", media.where);
		assertArrayEquals(new String[] {new File(dir, "msg.3gp").getAbsolutePath()}, media.args);
	}
}
