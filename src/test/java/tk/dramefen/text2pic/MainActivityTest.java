/*
 * Robolectric tests of MainActivity's form: preview drawing, loading a text file in a chosen
 * encoding, and saving every page as numbered picture files into DIR. After each button click,
 * finishTask spins the main looper until the waiting dialog closes, so results are checked only
 * after the work is done. File choosing is faked by answering the ACTION_GET_CONTENT request with
 * a file or content URI. removeSaved clears DIR after each test and between phases inside one.
 */
package tk.dramefen.text2pic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String NAME = "text2pic-test";
	/**
	 * Folder where saved pages land: MainActivity.path followed by the test name.
	 */
	private static final File DIR = new File(MainActivity.path + NAME);
	private MainActivity activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void removeSaved() {
		File[] files = DIR.listFiles();
		// listFiles gives null when DIR is absent or a plain file, which skips the loop; files are
		// deleted first because delete removes only an empty directory, and a plain file at DIR is
		// removed as well.
		if (files != null) for (File f : files) f.delete();
		DIR.delete();
	}

	private void set(int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	private String text() {
		return ((EditText) activity.findViewById(R.id.editor_text)).getText().toString();
	}

	/** A 200 x 100 picture holds three lines of 20 px text. */
	private void fillForm() {
		set(R.id.editor_x_offset, "5");
		set(R.id.editor_y_offset, "10");
		set(R.id.editor_line_offset, "5");
		set(R.id.editor_text_size, "20");
		set(R.id.editor_text_space, "0");
		set(R.id.editor_pic_width, "200");
		set(R.id.editor_pic_height, "100");
		set(R.id.editor_text_color, "#000000");
		set(R.id.editor_bg_color, "#FFFFFF");
		set(R.id.editor_pic_quality, "90");
		set(R.id.editor_pic_name, NAME);
	}

	private static String lines(int count) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < count; i++) b.append("line ").append(i).append('\n');
		return b.toString();
	}

	private void click(int id) throws InterruptedException {
		activity.findViewById(id).performClick();
		finishTask();
	}

	/** Runs the main looper until the waiting dialog is gone. */
	private void finishTask() throws InterruptedException {
		// The latest dialog is taken before idling, and the do-while idles at least once even when
		// there is no dialog. The 30 second limit keeps a stuck task from hanging the test and
		// makes the assert fail instead.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		long end = System.currentTimeMillis() + 30000;
		do {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		} while (dialog != null && dialog.isShowing() && System.currentTimeMillis() < end);
		assertFalse("waiting dialog still showing", dialog != null && dialog.isShowing());
	}

	private Bitmap preview() {
		FrameLayout container = activity.findViewById(R.id.container);
		// The preview is the container's first child, an ImageView holding a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) container.getChildAt(0)).getDrawable()).getBitmap();
	}

	private String[] saved() {
		String[] names = DIR.list();
		// DIR.list gives null when DIR is missing or not a directory, so this fails if nothing was
		// saved; sorting puts the pages in the order of the expected arrays.
		assertNotNull(names);
		java.util.Arrays.sort(names);
		return names;
	}

	private static File write(String content, String charset) throws IOException {
		// Temporary file holding the content encoded in the given charset, removed when the JVM
		// exits.
		File f = File.createTempFile("text2pic", ".txt");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(content.getBytes(charset));
		}
		return f;
	}

	/** Load file: picks the encoding, then answers the picker with the file, or cancels it. */
	private void load(Uri file, int encoding) throws InterruptedException {
		activity.findViewById(R.id.button_load_file).performClick();
		AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((Spinner) shadowOf(chooser).getView()).setSelection(encoding);
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the chooser has to start a GET_CONTENT picker. A null file answers it with
		// RESULT_CANCELED and no data; any other file gets RESULT_OK with its URI, followed by a
		// wait for the load task.
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		if (file == null) {
			shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
			shadowOf(Looper.getMainLooper()).idle();
		} else {
			shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
			finishTask();
		}
	}

	@Test
	public void startShowsFormWithPictureFormats() {
		assertNotNull(activity.findViewById(R.id.editor_text));
		assertNotNull(activity.findViewById(R.id.container));
		Spinner formats = activity.findViewById(R.id.spinner_pic_format);
		// There are exactly two formats, png at position 0 and jpg at position 1; the save test
		// selects position 1 to get jpg.
		assertEquals(2, formats.getCount());
		assertEquals("png", formats.getItemAtPosition(0));
		assertEquals("jpg", formats.getItemAtPosition(1));
	}

	@Test
	public void previewDrawsFirstPageAndSkipsBadForm() throws Exception {
		fillForm();
		set(R.id.editor_text, "Hello\nWorld");
		click(R.id.button_preview);
		Bitmap pic = preview();
		assertEquals(200, pic.getWidth());
		assertEquals(100, pic.getHeight());
		boolean drawn = false;
		// Text counts as drawn if any pixel differs from the white background that fillForm sets.
		for (int x = 0; x < 200 && !drawn; x++)
			for (int y = 0; y < 100 && !drawn; y++)
				drawn = pic.getPixel(x, y) != Color.WHITE;
		assertTrue("no text drawn", drawn);

		set(R.id.editor_text_size, "");
		click(R.id.button_preview);
		assertSame(pic, preview());
	}

	@Test
	public void loadFileReadsChosenEncoding() throws Exception {
		set(R.id.editor_text, "kept");
		// Cancelling the picker leaves the editor text untouched.
		load(null, 0);
		assertEquals("kept", text());

		load(Uri.fromFile(write("中文 GBK\n", "GBK")), 0);
		assertEquals("中文 GBK\n", text());
		assertEquals(activity.getString(R.string.success), ShadowToast.getTextOfLatestToast());

		load(Uri.fromFile(write("中文 UTF-8\n", "UTF-8")), 1);
		assertEquals("中文 UTF-8\n", text());

		// A content URI rather than a file, served by the shadow content resolver from an
		// in-memory stream.
		Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/1");
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked,
				() -> new ByteArrayInputStream("picked\n".getBytes()));
		load(picked, 1);
		assertEquals("picked\n", text());
	}

	@Test
	public void saveFileWritesEveryPageOfLoadedFile() throws Exception {
		click(R.id.button_save_file);
		// Saving before any file has been loaded only shows the no_file toast.
		assertEquals(activity.getString(R.string.no_file), ShadowToast.getTextOfLatestToast());

		fillForm();
		load(Uri.fromFile(write(lines(10), "GBK")), 0);
		click(R.id.button_save_file);
		// Ten lines at three lines per 200 x 100 page give four pages, each named by its
		// zero-padded five-digit index.
		assertArrayEquals(new String[] {"00000.png", "00001.png", "00002.png", "00003.png"}, saved());
		assertEquals(activity.getString(R.string.success), ShadowToast.getTextOfLatestToast());

		removeSaved();
		// A plain file now sits where DIR should be a folder, so saving has to fail.
		assertTrue(DIR.createNewFile());
		click(R.id.button_save_file);
		assertEquals(activity.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveWritesEveryPageOnFreshScreen() throws Exception {
		fillForm();
		set(R.id.editor_text, lines(7));
		click(R.id.button_save);
		// Seven lines make three pages, and the first page decodes back at the form's 200 px
		// width.
		assertArrayEquals(new String[] {"00000.png", "00001.png", "00002.png"}, saved());
		byte[] png = java.nio.file.Files.readAllBytes(new File(DIR, "00000.png").toPath());
		Bitmap page = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(200, page.getWidth());
		assertEquals(activity.getString(R.string.success), ShadowToast.getTextOfLatestToast());
		removeSaved();

		((Spinner) activity.findViewById(R.id.spinner_pic_format)).setSelection(1);
		set(R.id.editor_text, lines(2));
		click(R.id.button_save);
		// Selecting jpg changes the extension, and two lines fit on one page.
		assertArrayEquals(new String[] {"00000.jpg"}, saved());

		set(R.id.editor_bg_color, "notacolour");
		click(R.id.button_save);
		assertEquals(activity.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
	}
}
