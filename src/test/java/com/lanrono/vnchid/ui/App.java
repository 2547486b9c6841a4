package com.lanrono.vnchid.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lanrono.vnchid.Session;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a person would: the real activities, joined as the app joins them.
 */
public class App {

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the UI thread until the condition holds, for at most 15 s of real time. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		idle();
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	public static MainActivity start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	/** Saves a profile through the profile editor, as "Create new profile" does. */
	public static void saveProfile(MainActivity main, String name, String username, String pass, String ip,
			String port, int os) {
		ListView list = (ListView) main.findViewById(R.id.listView1);
		shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		ProfileActivity editor = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		editor.editName.setText(name);
		editor.editUsername.setText(username);
		editor.editPass.setText(pass);
		editor.editIP.setText(ip);
		editor.editPort.setText(port);
		editor.spinOS.setSelection(os);
		menu(editor, "Save");
		shadowOf(main).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	/** Picks the item of the activity's options menu that has this title, as a tap on it does. */
	public static void menu(android.app.Activity activity, String title) {
		android.view.Menu menu = new com.android.internal.view.menu.MenuBuilder(activity);
		activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			android.view.MenuItem item = menu.getItem(i);
			android.view.SubMenu sub = item.getSubMenu();
			for (int j = 0; sub != null && j < sub.size(); j++)
				if (sub.getItem(j).getTitle().toString().equals(title))
					item = sub.getItem(j);
			if (item.getTitle().toString().equals(title)) {
				activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Taps a profile row and waits until the session screen is started or a dialog shows. */
	public static Intent tapProfile(MainActivity main, int position) throws Exception {
		final Dialog before = ShadowDialog.getLatestDialog();
		while (shadowOf(main).getNextStartedActivity() != null)
			continue;
		ListView list = (ListView) main.findViewById(R.id.listView1);
		shadowOf(list).performItemClick(position);
		final Intent[] next = new Intent[1];
		final MainActivity m = main;
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(m).getNextStartedActivity();
				return next[0] != null || ShadowDialog.getLatestDialog() != before;
			}
		});
		return next[0];
	}

	public static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Opens the session screen and closes the welcome message. */
	public static ActivityController<VncActivity> session(Intent intent) {
		ActivityController<VncActivity> vnc = Robolectric.buildActivity(VncActivity.class, intent).setup();
		idle();
		if (dialog() != null && dialog().isShowing())
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return vnc;
	}

	/** Draws the screen once, as a frame does, and returns it. */
	public static Bitmap draw(android.app.Activity activity) {
		View decor = activity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		idle();
		return bmp;
	}

	public static Session session() {
		return Session.getInstance(false);
	}

	public static long downTime;

	/** Dispatches a touch with a finger at each x, y pair; pointer actions carry the index. */
	public static void touch(View view, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		long now = android.os.SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			downTime = now;
		MotionEvent e = MotionEvent.obtain(downTime, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Lets the UI thread's clock run on, as time passes between touches. */
	public static void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	public static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		later(50);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** A finger down at the first point, moved in steps to the second, then lifted. */
	public static void swipe(View view, float x0, float y0, float x1, float y1) {
		touch(view, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 10; i++) {
			later(16);
			touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		}
		touch(view, MotionEvent.ACTION_UP, x1, y1);
	}
}
