/*
 * Robolectric tests that drive FloatWindow with synthetic touch sequences on views of a freshly
 * set-up MainActivity, then read the FrameLayout margins and size of the container's first child.
 * lp fetches the layout params anew on each call, so every assertion sees the values left by the
 * latest gesture.
 */
package tk.dramefen.text2pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {
	private MainActivity activity;
	private FrameLayout container;
	private View picture;

	@Before
	public void start() {
		// setup runs the activity through create, start and resume, so its layout is inflated
		// before views are looked up.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		container = activity.findViewById(R.id.container);
		picture = container.getChildAt(0);
	}

	private FrameLayout.LayoutParams lp() {
		return (FrameLayout.LayoutParams) picture.getLayoutParams();
	}

	/** A finger goes down on v at (x, y), through each next pair, and lifts at the last. */
	private static void drag(View v, float... points) {
		// Points come as x, y pairs; a single pair yields only ACTION_DOWN, because i == 0 is
		// checked first.
		int n = points.length / 2;
		for (int i = 0; i < n; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, points[2 * i], points[2 * i + 1], 0));
		}
	}

	@Test
	public void previewPictureMovesWithFingerAndTapSnapsBack() {
		// The test has made no FloatWindow yet, but a drag from (100, 100) to (130, 150) still
		// leaves margins of 30 and 50, the finger's offset.
		drag(picture, 100, 100, 130, 150, 130, 150);
		assertEquals(30, lp().leftMargin);
		assertEquals(50, lp().topMargin);

		FloatWindow window = new FloatWindow(picture, activity.getWindowManager());
		window.setMoveView(picture);
		boolean[] clicked = {false};
		window.clickEvent = () -> clicked[0] = true;
		// A 3 by 2 pixel wobble counts as a tap: once the main looper runs, the margins are back
		// at 30 and 50 and clickEvent has fired.
		drag(picture, 100, 100, 103, 102, 103, 102);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, lp().leftMargin);
		assertEquals(50, lp().topMargin);
		assertTrue(clicked[0]);
	}

	@Test
	public void resizeAndMaxSizeViewsChangeTheWindow() {
		lp().width = 100;
		lp().height = 80;
		FloatWindow window = new FloatWindow(picture, activity.getWindowManager());
		View handle = activity.findViewById(R.id.button_save);
		window.setResizeView(handle);
		drag(handle, 0, 0, 20, 30, 20, 30);
		assertEquals(120, lp().width);
		assertEquals(110, lp().height);

		View max = activity.findViewById(R.id.button_preview);
		window.setMaxSizeView(max);
		max.performClick();
		// Maximizing gives 70% of the screen width by 50% of its height, placed a quarter of the
		// screen in from the left and top.
		assertEquals((int) (0.7 * FloatWindow.scrWidth), lp().width);
		assertEquals((int) (0.5 * FloatWindow.scrHeight), lp().height);
		assertEquals((int) (0.25 * FloatWindow.scrWidth), lp().leftMargin);
		assertEquals((int) (0.25 * FloatWindow.scrHeight), lp().topMargin);

		max.performClick();
		// A second click gives width -1 (MATCH_PARENT) and zero margin; in that state, the later
		// move and resize drags leave the layout unchanged.
		assertEquals(-1, lp().width);
		assertEquals(0, lp().leftMargin);
		window.setMoveView(picture);
		drag(picture, 0, 0, 40, 40, 40, 40);
		drag(handle, 0, 0, 40, 40, 40, 40);
		assertEquals(0, lp().leftMargin);
		assertEquals(-1, lp().width);
		assertEquals(-1, lp().height);
	}

	@Test
	public void activateViewBringsWindowToFront() {
		// The extra child means the picture is no longer last, so the final check shows that the
		// lone ACTION_DOWN raised it.
		container.addView(new View(activity));
		View activate = activity.findViewById(R.id.button_load_file);
		new FloatWindow(picture, activity.getWindowManager()).setActiviteView(activate);
		drag(activate, 0, 0);
		assertSame(picture, container.getChildAt(container.getChildCount() - 1));
	}
}
