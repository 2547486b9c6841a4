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
class App {

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the UI thread until the condition holds, for at most 15 s of real time. */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		idle();
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	static MainActivity start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	/** Saves a profile through the profile editor, as "Create new profile" does. */
	static void saveProfile(MainActivity main, String name, String username, String pass, String ip,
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

	/** The profile editor that the main screen started last. */
	static ProfileActivity editor(MainActivity main) {
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
	}

	/** Picks the item of the activity's options menu that has this title, as a tap on it does. */
	static void menu(android.app.Activity activity, String title) {
		android.view.Menu menu = new com.android.internal.view.menu.MenuBuilder(activity);
		activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Taps a profile row and waits until the session screen is started or a dialog shows. */
	static Intent tapProfile(MainActivity main, int position) throws Exception {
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

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Opens the session screen and closes the welcome message. */
	static ActivityController<VncActivity> session(Intent intent) {
		ActivityController<VncActivity> vnc = Robolectric.buildActivity(VncActivity.class, intent).setup();
		idle();
		if (dialog() != null && dialog().isShowing())
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return vnc;
	}

	/** Draws the screen once, as a frame does, and returns it. */
	static Bitmap draw(android.app.Activity activity) {
		View decor = activity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		idle();
		return bmp;
	}

	static Session session() {
		return Session.getInstance(false);
	}

	static void touch(View view, int action, float x, float y) {
		long now = android.os.SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}
}
