/*
 * Renders text onto fixed-size bitmaps, then either shows one page as a preview or saves every
 * page as a numbered PNG or JPEG file. The button handlers start a worker thread (PreviewTask,
 * SaveTask, LoadFileTask or SaveFileTask), each guarded by the shared pocessing flag. Each drawing
 * worker calls parseData to read the settings from the editors, then readyToDraw to set up the
 * paint and the line count, then drawPic, which moves lines from the front of the shared text
 * buffer onto one page. Workers never touch views directly: they post numbered messages to
 * mHandler, which updates the preview, the editor, the toasts and the progress dialog on the UI
 * thread, and finally clears the flag.
 */
package tk.dramefen.text2pic;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity {
	// 相关变量
	public static final String path = "/sdcard/Text2Pic/";// 文件路径
	private int x_offset, y_offset;// 偏移
	private int line_offset;// 行距
	/**
	 * contLine is the number of rows that fit on one page; contChar is reused by drawPic as the
	 * count of characters per row.
	 */
	private int contLine, contChar;// 行数，行字数
	private int text_size;// 字体大小
	private int text_space;// 字间距
	private int text_color;// 字体颜色
	private int bg_color;// 背景色
	private int pic_width;// 图宽
	private int pic_height;// 图高
	private int pic_quality;// 图片质量
	private TextPaint paint;// 画笔
	private Canvas canvas;// 画布
	private Bitmap bitmap = null;// 画纸
	private String sel;// 图像格式
	private Bitmap.CompressFormat pic_format;// 压缩格式
	private ImageView imgView;// 图片显示
	private FrameLayout container;// 图片显示容器
	private String namehead;// 图片名头
	private AlertDialog dialogDoing, dialogType;// 实时任务提示框与格式选择
	/**
	 * Keyed by Integer resource ids, so lookups must box the same id values used in initView.
	 */
	private HashMap<Object, View> viewMap;// 控件哈希表，用于存储相应控件的句柄
	/**
	 * Set by the starting button and by each worker; cleared only by message 2 on the UI thread,
	 * so only one worker runs at a time.
	 */
	private boolean pocessing;// 处理标志
	private Uri txtFile;// 读取的文件
	/**
	 * Shared page buffer: drawPic removes each line it draws from the front, so what remains is
	 * the text for the next page.
	 */
	private StringBuilder text;// 分割好的文本串
	private Spinner spinner;// 格式选择
	private String format;// 文字编码格式
	private Handler handler;// 自定义Handler

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate(savedInstanceState);
		// 初始化变量与UI
		bitmap = null;
		pocessing = false;
		paint = new TextPaint();
		viewMap = new HashMap<Object, View>();
		format = "GBK";
		text = new StringBuilder();
		setContentView(R.layout.main);
		// The handler is created on the UI thread, so handleMessage runs there even when a worker
		// thread sends the message.
		handler = new mHandler();
		// initView must run before initDialog, because it creates the encoding spinner that
		// dialogType uses as its content view.
		initView();
		initDialog();
	}

	private void initView() {
		container = (FrameLayout) findViewById(R.id.container);
		imgView = new ImageView(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		imgView.setLayoutParams(params);
		new FloatWindow(imgView, getWindowManager()).setMoveView(imgView);
		container.addView(imgView);
		viewMap.put(new Integer(R.id.editor_x_offset), findViewById(R.id.editor_x_offset));
		viewMap.put(new Integer(R.id.editor_y_offset), findViewById(R.id.editor_y_offset));
		viewMap.put(new Integer(R.id.editor_line_offset), findViewById(R.id.editor_line_offset));
		viewMap.put(new Integer(R.id.editor_text_size), findViewById(R.id.editor_text_size));
		viewMap.put(new Integer(R.id.editor_text_space), findViewById(R.id.editor_text_space));
		viewMap.put(new Integer(R.id.editor_pic_width), findViewById(R.id.editor_pic_width));
		viewMap.put(new Integer(R.id.editor_pic_height), findViewById(R.id.editor_pic_height));
		viewMap.put(new Integer(R.id.editor_pic_quality), findViewById(R.id.editor_pic_quality));
		viewMap.put(new Integer(R.id.editor_pic_name), findViewById(R.id.editor_pic_name));
		viewMap.put(new Integer(R.id.spinner_pic_format), findViewById(R.id.spinner_pic_format));
		viewMap.put(new Integer(R.id.editor_text_color), findViewById(R.id.editor_text_color));
		viewMap.put(new Integer(R.id.editor_bg_color), findViewById(R.id.editor_bg_color));
		viewMap.put(new Integer(R.id.editor_text), findViewById(R.id.editor_text));
		// 初始化图片格式选择列表
		ArrayList<String> list = new ArrayList<String>();
		list.add("png");
		list.add("jpg");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.this,
				android.R.layout.simple_expandable_list_item_1, list);
		((Spinner) findViewById(R.id.spinner_pic_format)).setAdapter(adapter);
		// 初始化编码格式选择列表
		list = new ArrayList<String>();
		list.add("GBK");
		list.add("UTF-8");
		adapter = new ArrayAdapter<String>(MainActivity.this,
				android.R.layout.simple_expandable_list_item_1, list);
		// This spinner is not part of the layout; it becomes the body of the encoding dialog shown
		// by loadFile.
		spinner = new Spinner(MainActivity.this);
		spinner.setAdapter(adapter);
	}

	private void initDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setMessage(R.string.waitiing);
		builder.setCancelable(false);
		dialogDoing = builder.create();
		builder = new AlertDialog.Builder(MainActivity.this);
		builder.setView(spinner);
		builder.setPositiveButton(android.R.string.ok, new FormatChooseListener());
		dialogType = builder.create();
	}

	/**
	 * Any blank or non-numeric field throws NumberFormatException, and a bad color string makes
	 * Color.parseColor throw; the workers catch this and show the failure toast.
	 */
	private void parseData() {
		x_offset = Integer.parseInt(((EditText) viewMap.get(new Integer(
				R.id.editor_x_offset))).getText().toString());
		y_offset = Integer.parseInt(((EditText) viewMap.get(new Integer(
				R.id.editor_y_offset))).getText().toString());
		line_offset = Integer.parseInt(((EditText) viewMap.get(new Integer(
				R.id.editor_line_offset))).getText().toString());
		text_size = Integer.parseInt(((EditText) viewMap.get(new Integer(
				R.id.editor_text_size))).getText().toString());
		text_space = Integer.parseInt(((EditText) viewMap.get(new Integer(
				R.id.editor_text_space))).getText().toString());
		text_color = Color.parseColor(((EditText) viewMap.get(new Integer(
				R.id.editor_text_color))).getText().toString());
		pic_width = Integer.parseInt(((EditText) viewMap.get(new Integer(
				R.id.editor_pic_width))).getText().toString());
		pic_height = Integer.parseInt(((EditText) viewMap.get(new Integer(
				R.id.editor_pic_height))).getText().toString());
		pic_quality = Integer.parseInt(((EditText) viewMap.get(new Integer(
				R.id.editor_pic_quality))).getText().toString());
		bg_color = Color.parseColor(((EditText) viewMap.get(new Integer(
				R.id.editor_bg_color))).getText().toString());
		String s = ((EditText) viewMap.get(new Integer(R.id.editor_text)))
				.getText().toString();
		text = new StringBuilder(s);
		namehead = ((EditText) viewMap.get(new Integer(R.id.editor_pic_name)))
				.getText().toString();
		sel = (String) ((Spinner) viewMap.get(new Integer(
				R.id.spinner_pic_format))).getSelectedItem();
		// Only "jpg" and "png" are offered by the spinner, so one of these two branches always
		// sets pic_format.
		if (sel.equals("jpg"))
			pic_format = Bitmap.CompressFormat.JPEG;
		else if (sel.equals("png"))
			pic_format = Bitmap.CompressFormat.PNG;

	}

	private void readyToDraw() {
		// Letter spacing is in ems, so a text_space of 3 gives 0.3 em between characters.
		paint.setLetterSpacing(text_space * 0.1f);
		paint.setTextSize(text_size);
		paint.setColor(text_color);
		paint.setTypeface(Typeface.MONOSPACE);
		// n rows need n*text_size + (n-1)*line_offset pixels below y_offset, and solving for n
		// gives this. For example, height 800, y_offset 20, line_offset 10, size 30 gives
		// (800-20+10)/40 = 19 rows.
		contLine = (pic_height - y_offset + line_offset)
				/ (text_size + line_offset);
	}

	private void drawPic() {
		bitmap = Bitmap.createBitmap(pic_width, pic_height,
				Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		canvas.drawColor(bg_color);
		// Rows are measured against the width left after the same margin x_offset on both sides.
		int mwidth = pic_width - 2 * x_offset;
		String tem;
		int i = 0;
		// With no room for even one row, the buffer is emptied so that SaveTask's loop ends
		// instead of producing blank pages forever.
		if (contLine == 0) {
			text.delete(0, text.length());
		}
		while (i < contLine && text.length() > 0) {
			// Counts how many leading characters fit in mwidth, measured across the whole
			// remaining buffer.
			contChar = paint.breakText(text.toString(), true, mwidth, null);
			// A row too narrow for a single character would never shrink the buffer, so the rest
			// of the text is dropped to stop the loop.
			if (contChar == 0) {
				text.delete(0, text.length());
				break;
			}
			if (contChar < text.length()) {
				tem = text.substring(0, contChar);
				// A newline inside the fitting part ends the row early; the newline itself is
				// removed from the buffer and is not drawn.
				if (tem.contains("\n")) {
					contChar = tem.indexOf("\n");
					tem = tem.substring(0, contChar);
					text.replace(0, text.length(), text.substring(contChar + 1));
				} else {
					text.replace(0, text.length(), text.substring(contChar));
				}
				// An empty row, such as a blank line in the source, is skipped without advancing
				// i, so blank lines take no space on the page.
				if (tem.length() < 1) {
					continue;
				}
				draw(tem, i);
				++i;
			} else {
				// The rest of the buffer fits on one row, so only a newline can split it;
				// otherwise the buffer is emptied.
				tem = text.toString();
				if (tem.contains("\n")) {
					contChar = tem.indexOf("\n");
					tem = tem.substring(0, contChar);
					text.replace(0, text.length(), text.substring(contChar + 1));
				} else {
					text.delete(0, text.length());
				}
				if (tem.length() < 1) {
					continue;
				}
				draw(tem, i);
				++i;
			}
		}
	}

	private void draw(String t, int index) {
		canvas.drawText(
				t,
				x_offset,
				y_offset + (index + 1) * (text_size + line_offset)
						- line_offset - (int) (0.25 * text_size), paint);
	}

	private void saveBitmap(int count) throws IOException {
		File file;
		String s = Integer.toString(count);
		// Pads the page number with zeros to five digits, so 7 becomes "00007" and the files sort
		// in page order.
		while (s.length() < 5) {
			s = "0" + s;
		}
		String dirName = path + namehead + "/";
		file = new File(dirName);
		if (!file.exists()) {
			file.mkdirs();
		}
		String fileName = s + "." + sel;
		file = new File(file, fileName);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
			}

		}
		try {
			FileOutputStream p = new FileOutputStream(file);
			bitmap.compress(pic_format, pic_quality, p);
			p.flush();
			p.close();
		} catch (IOException e) {
			e.printStackTrace();
			// The error is rethrown so that the calling worker stops saving and reports failure.
			throw e;
		}

	}

	private void showPic() {
		imgView.setImageBitmap(bitmap);
		// Sizes the view to the exact bitmap size and resets the margins to the container's
		// top-left corner.
		imgView.getLayoutParams().width = pic_width;
		imgView.getLayoutParams().height = pic_height;
		((FrameLayout.LayoutParams) imgView.getLayoutParams()).leftMargin = 0;
		((FrameLayout.LayoutParams) imgView.getLayoutParams()).topMargin = 0;
		imgView.setLayoutParams(imgView.getLayoutParams());
	}

	public void preview(View v) {
		Runnable runnable = new PreviewTask();
		Thread t = new Thread(runnable);
		if (!pocessing) {
			pocessing = true;
			dialogDoing.setMessage(getString(R.string.waitiing));
			dialogDoing.show();
			t.start();
		}
	}

	public void loadFile(View v) {
		dialogType.show();
	}

	public void save(View v) {
		Runnable runnable = new SaveTask();
		Thread t = new Thread(runnable);
		if (!pocessing) {
			pocessing = true;
			// The dialog starts with the current buffer length; message 5 from SaveTask then
			// replaces it with the number of characters still to draw.
			dialogDoing.setMessage(String.valueOf(text.length()));
			dialogDoing.show();
			t.start();
		}
	}

	public void saveFile(View v) {
		// Saving from a file needs a Uri chosen earlier through loadFile; otherwise only a toast
		// is shown.
		if (txtFile == null) {
			Message msg = Message.obtain();
			msg.obj = getText(R.string.no_file);
			msg.what = 4;
			handler.sendMessage(msg);
		} else {
			Runnable runnable = new SaveFileTask();
			Thread t = new Thread(runnable);
			if (!pocessing) {
				pocessing = true;
				dialogDoing.setMessage(getString(R.string.waitiing));
				dialogDoing.show();
				t.start();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// On success the chosen Uri is kept for saveFile as well. On cancel, message 2 clears
			// the flag and closes the dialog.
			txtFile = data.getData();
			Runnable runnable = new LoadFileTask();
			Thread t = new Thread(runnable);
			if (!pocessing) {
				t.start();
				dialogDoing.setMessage(getString(R.string.waitiing));
				dialogDoing.show();
			}
		} else {
			Message msg = Message.obtain();
			msg.what = 2;
			handler.sendMessage(msg);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	class PreviewTask implements Runnable {

		public void run() {
			Message msg;
			pocessing = true;
			try {
				parseData();
				readyToDraw();
				drawPic();
				msg = Message.obtain();
				msg.what = 1;
				handler.sendMessage(msg);
			} catch (Exception e) {
				msg = Message.obtain();
				msg.obj = getText(R.string.failed);
				msg.what = 4;
				handler.sendMessage(msg);
			}
			msg = Message.obtain();
			msg.what = 2;
			handler.sendMessage(msg);
		}
	}

	class FormatChooseListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The chosen encoding is stored first, because LoadFileTask and SaveFileTask decode
			// the file with it.
			format = (String) spinner.getSelectedItem();
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			// Asks the system for any openable file; the result comes back through
			// onActivityResult.
			startActivityForResult(intent, 1);
		}
	}

	class LoadFileTask implements Runnable {

		public void run() {

			Message msg;
			try {
				pocessing = true;
				InputStream stream = getContentResolver().openInputStream(txtFile);
				InputStreamReader reader = new InputStreamReader(stream, format);
				BufferedReader inReader = new BufferedReader(reader);
				String s;
				text = new StringBuilder();
				// Reads whole lines, appending a newline to each, and stops once the buffer passes
				// 2000 characters, so only the start of a long file reaches the editor.
				while ((s = inReader.readLine()) != null) {
					text.append(s + "\n");
					if (text.length() > 2000) {
						break;
					}
				}
				inReader.close();
				msg = Message.obtain();
				msg.what = 3;
				handler.sendMessage(msg);
			} catch (IOException e) {
				msg = Message.obtain();
				msg.obj = getText(R.string.failed);
				msg.what = 4;
				handler.sendMessage(msg);
			}
			msg = Message.obtain();
			msg.what = 2;
			handler.sendMessage(msg);
		}
	}

	class SaveFileTask implements Runnable {

		public void run() {
			Message msg;
			pocessing = true;
			int fileCount = 0;
			try {
				parseData();
				readyToDraw();
				InputStream stream = getContentResolver().openInputStream(txtFile);
				InputStreamReader reader = new InputStreamReader(stream, format);
				BufferedReader inReader = new BufferedReader(reader);
				String s;
				// parseData has just filled the buffer from the editor, so it is emptied here and
				// refilled from the file instead.
				text.delete(0, text.length());
				// Reads the file in pieces: the buffer is topped up to at least 3000 characters
				// before each page, so the whole file never has to be held in memory.
				while (text.length() < 3000 && (s = inReader.readLine()) != null) {
					text.append(s + "\n");
				}
				// do-while draws and saves at least one page, even when the file is empty.
				do {
					drawPic();
					saveBitmap(fileCount++);
					msg = Message.obtain();
					msg.what = 5;
					// Progress shows the bytes the stream reports as still available, not a page
					// count.
					msg.obj = String.valueOf(stream.available());
					handler.sendMessage(msg);
					// 补充缓冲区，直到文件读完
					while (text.length() < 3000
							&& (s = inReader.readLine()) != null) {
						text.append(s + "\n");
					}
				} while (text.length() > 0);
				inReader.close();
				msg = Message.obtain();
				msg.obj = getText(R.string.success);
				msg.what = 4;
				handler.sendMessage(msg);
			} catch (IOException e) {
				msg = Message.obtain();
				msg.obj = getText(R.string.failed);
				msg.what = 4;
				handler.sendMessage(msg);
			}

			msg = Message.obtain();
			msg.what = 2;
			handler.sendMessage(msg);
		}

	}

	class SaveTask implements Runnable {

		public void run() {
			Message msg;
			pocessing = true;
			int fileCount = 0;
			try {
				parseData();
				readyToDraw();
				// Each drawPic call consumes up to contLine rows, so the loop ends once the editor
				// text has all been drawn.
				while (text.length() > 0) {
					drawPic();
					saveBitmap(fileCount++);
					msg = Message.obtain();
					msg.what = 5;
					msg.obj = String.valueOf(text.length());
					handler.sendMessage(msg);
				}
				msg = Message.obtain();
				msg.obj = getText(R.string.success);
				msg.what = 4;
				handler.sendMessage(msg);
			} catch (Exception e) {
				msg = Message.obtain();
				msg.obj = getText(R.string.failed);
				msg.what = 4;
				handler.sendMessage(msg);
			}
			msg = Message.obtain();
			msg.what = 2;
			handler.sendMessage(msg);
		}

	}

	class mHandler extends Handler {

		public void handleMessage(Message msg) {
			// 1 shows the preview, 2 ends a task, 3 copies loaded text into the editor, 4 shows
			// msg.obj as a toast, and 5 shows msg.obj as progress.
			switch (msg.what) {
			case 1: // 预览
				showPic();
				break;
			case 2:
				// The flag is cleared on the UI thread, so a new task can start only after the
				// previous one has sent its final message.
				pocessing = false;
				dialogDoing.dismiss();
				break;
			case 3: // 显示到文本框
				((EditText) viewMap.get(new Integer(R.id.editor_text)))
						.setText(text.toString());
				Toast.makeText(getApplicationContext(), R.string.success, Toast.LENGTH_SHORT)
						.show();
				break;
			case 4:
				Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT)
						.show();
				break;
			case 5:
				dialogDoing.setMessage((String) msg.obj);
				break;
			}
			super.handleMessage(msg);
		}
	}

}
