/*
 * Drives the session screen end to end against a real Xvnc server. Each test starts a server with
 * no security, saves a profile for its port, taps it, opens the session activity from the
 * resulting intent, and runs xev on the root window with its output in a file. Touches, menu picks
 * and settings changes go to the activity's views. The test then reads back the button and key
 * events X reported, or the pointer position xdotool gives, and compares them with the activity's
 * cursor, view and mode state. Because expect consumes the event log in order, each test's checks
 * must follow the order its events happen.
 */
package com.lanrono.vnchid.input;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.lanrono.vnchid.XvncServer;
import com.lanrono.vnchid.ui.App;
import com.lanrono.vnchid.ui.MainActivity;
import com.lanrono.vnchid.ui.R;
import com.lanrono.vnchid.ui.VncActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The session screen's input surfaces, from touches on the real activity to what reaches the
 * server, which xev on the server's root window shows.
 */
@RunWith(RobolectricTestRunner.class)
public class InputTest {

	XvncServer server;
	Process xev;
	File events;
	MainActivity main;
	Intent intent;
	/**
	 * Kept so restart can take the first activity through pause, stop and destroy before the
	 * profile is tapped again.
	 */
	org.robolectric.android.controller.ActivityController<VncActivity> controller;
	VncActivity vnc;

	@Before
	public void open() throws Exception {
		server = new XvncServer();
		// The file name carries the server's display number, so each server gets its own event
		// log.
		events = new File("target/xev-" + server.display + ".txt");
		main = App.start();
		// Empty username and password suit the server's None security. OS 2 is the index
		// ProfilesAdapter maps to the Linux icon, which keyBarSendsKeysHoldsModifiersAndSwitches
		// checks.
		App.saveProfile(main, "desk", "", "", "127.0.0.1", "" + server.port, 2);
		intent = App.tapProfile(main, 0);
		controller = App.session(intent);
		vnc = controller.get();
		// xev starts only after the session is up. The second's sleep gives it and the session
		// time to settle before any input.
		xev = server.watch(events, "xev", "-root");
		Thread.sleep(1000);
	}

	@After
	public void close() throws Exception {
		xev.destroy();
		server.close();
	}

	/** What reached the server so far: press1, release3, key:Return and so on, space separated. */
	String seen() throws Exception {
		// Group 1 is the event kind. The lazy .*? with DOTALL runs across lines to the first
		// "button N" (group 3) or "keysym 0x…, Name" (group 4) after it. A ButtonPress reporting
		// button 3 becomes press3, and a KeyRelease with keysym name Return becomes up:Return.
		Matcher m = Pattern.compile("(ButtonPress|ButtonRelease|KeyPress|KeyRelease) event.*?(button (\\d+)|keysym 0x\\w+, (\\w+))",
				Pattern.DOTALL).matcher(XvncServer.read(events));
		StringBuilder s = new StringBuilder();
		while (m.find())
			s.append(m.group(1).startsWith("Key") ? (m.group(1).equals("KeyPress") ? "key:" : "up:") + m.group(4)
					: (m.group(1).equals("ButtonPress") ? "press" : "release") + m.group(3)).append(' ');
		// The trim drops the trailing separator, so a log with no events gives an empty string.
		return s.toString().trim();
	}

	/** Waits until what the server has seen since the last call matches, and nothing more comes. */
	int mark = 0;
	/**
	 * mark is a character offset into seen(), which rereads the whole file on each call, so this
	 * relies on the log only growing. For example, after "press1 release1" mark is 15, and the
	 * next call sees " press3 release3" before trimming.
	 */
	void expect(final String regex) throws Exception {
		App.waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The text after mark starts with the separator space, hence the trim before
				// matching.
				return seen().substring(mark).trim().matches(regex);
			}
		});
		// The pause lets late events arrive, so the second check fails if anything beyond the
		// pattern came in.
		Thread.sleep(300);
		assertTrue(seen().substring(mark), seen().substring(mark).trim().matches(regex));
		// Moving mark past everything seen makes the next expect look only at newer events.
		mark = seen().length();
	}

	/** Ends the session with Back and Yes, as a person does, and starts the profile again. */
	Intent restart() throws Exception {
		// Back asks for confirmation, and the dialog's positive button ends the session.
		vnc.onBackPressed();
		App.dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle();
		controller.pause().stop().destroy();
		// Hands the main activity the finished session's result, as the system would, before the
		// profile is tapped again for a fresh intent.
		shadowOf(main).receiveResult(intent, android.app.Activity.RESULT_CANCELED, null);
		return App.tapProfile(main, 0);
	}

	String pointer() throws Exception {
		Thread.sleep(300);
		// xdotool prints "x:N y:M screen:…". Cutting from " screen" leaves the same "x:N y:M" form
		// that cursor() builds.
		return server.x("xdotool", "getmouselocation").replaceAll(" screen.*", "").trim();
	}

	String cursor() {
		// The casts truncate the float cursor so it compares with X's whole-pixel pointer.
		return "x:" + (int) vnc.data.cursorX + " y:" + (int) vnc.data.cursorY;
	}

	@Test
	public void inputModeMenuSwitchesAndIsKept() throws Exception {
		App.menu(vnc, "Touchpad");
		assertEquals(View.VISIBLE, vnc.touchpad.getVisibility());
		assertEquals(View.INVISIBLE, vnc.touchmouse.getVisibility());
		assertEquals("Mode: Touchpad", ShadowToast.getTextOfLatestToast());
		assertTrue(vnc.inputmenu.getSubMenu().getItem(1).isChecked());
		assertFalse(vnc.inputmenu.getSubMenu().getItem(0).isChecked());
		// A second activity from the same intent must start in touchpad mode, so the mode outlives
		// the activity. The "usemouse" flag checked below stores it.
		VncActivity next = App.session(intent).get();
		assertEquals(View.INVISIBLE, next.touchmouse.getVisibility());
		App.menu(next, "Mouse");
		assertEquals(View.VISIBLE, next.touchmouse.getVisibility());
		assertEquals("Mode: Mouse", ShadowToast.getTextOfLatestToast());
		assertTrue(vnc.getSharedPreferences("input", 0).getBoolean("usemouse", false));
	}

	@Test
	public void touchMouseClicksDragsAndDoubleClicks() throws Exception {
		View mouse = vnc.touchmouse;
		App.tap(mouse, 100, 150);
		// Taps 100 ms apart count as a double click further down, so the 400 ms wait keeps each
		// single tap separate.
		App.later(400);
		expect("press1 release1");
		assertEquals(cursor(), pointer());
		App.tap(mouse, vnc.touchmouse.mouse2Rect.centerX(), vnc.touchmouse.mouse2Rect.centerY());
		App.later(400);
		expect("press3 release3");
		float x = vnc.touchmouse.mouse1Rect.centerX(), y = vnc.touchmouse.mouse1Rect.centerY();
		String before = pointer();
		App.swipe(mouse, x, y, x + 60, y + 40);
		assertNotEquals(before, pointer());
		assertEquals(cursor(), pointer());
		App.tap(mouse, 200, 300);
		App.later(100);
		App.tap(mouse, 200, 300);
		App.later(400);
		expect("press1 release1 press1 release1");
	}

	/** A finger held still long enough for a long press, then lifted. */
	static void hold(View view, float x, float y) {
		App.touch(view, MotionEvent.ACTION_DOWN, x, y);
		App.later(700);
		App.touch(view, MotionEvent.ACTION_UP, x, y);
	}

	void settings(String key, String value) {
		// Writes the default preferences and hands them straight to updatePreferences, so the
		// running session takes the value without a restart.
		android.preference.PreferenceManager.getDefaultSharedPreferences(vnc).edit().putString(key, value).commit();
		vnc.data.updatePreferences(android.preference.PreferenceManager.getDefaultSharedPreferences(vnc));
	}

	@Test
	public void touchMouseHoldsDoConfiguredActionsAndSecondFingerScrolls() throws Exception {
		View mouse = vnc.touchmouse;
		App.tap(mouse, 100, 150);
		App.later(400);
		expect("press1 release1");
		float x = vnc.touchmouse.mouse1Rect.centerX(), y = vnc.touchmouse.mouse1Rect.centerY();
		// Long press on the mouse: drag (m_longpress 2) until the finger lifts.
		App.touch(mouse, MotionEvent.ACTION_DOWN, x, y);
		App.later(700);
		App.touch(mouse, MotionEvent.ACTION_MOVE, x + 30, y + 30);
		App.touch(mouse, MotionEvent.ACTION_UP, x + 30, y + 30);
		expect("press1 release1");
		// Long press off the mouse: m_screenlongpress set to right click.
		settings("m_screenlongpress", "1");
		hold(mouse, 250, 400);
		expect("press3 release3");
		// Double tap and hold off the mouse: m_screenddhold 1, right click; on it: m_ddhold 0, middle click.
		settings("m_ddhold", "0");
		App.tap(mouse, 60, 300);
		App.later(100);
		hold(mouse, 60, 300);
		expect("press3 release3");
		x = vnc.touchmouse.mouse1Rect.centerX();
		y = vnc.touchmouse.mouse1Rect.centerY();
		App.tap(mouse, x, y);
		App.later(100);
		hold(mouse, x, y);
		App.later(400);
		expect("press2 release2");
		// A second finger moving down on the held mouse scrolls.
		App.touch(mouse, MotionEvent.ACTION_DOWN, x, y);
		// The shifted 1 puts pointer index 1 in the action. Each event carries both fingers'
		// coordinates: the held one on the mouse and a second one at x 250.
		App.touch(mouse, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 250, 100);
		for (int i = 1; i <= 5; i++)
			App.touch(mouse, MotionEvent.ACTION_MOVE, x, y, 250, 100 + 20 * i);
		App.touch(mouse, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 250, 200);
		App.touch(mouse, MotionEvent.ACTION_UP, x, y);
		App.later(400);
		// The count of button 4 clicks depends on how far the second finger moves, so the pattern
		// allows any count above zero.
		expect("(press4 release4 ?)+");
	}

	@Test
	public void touchpadMovesClicksDragsAndTakesItsOwnFingerTaps() throws Exception {
		App.menu(vnc, "Touchpad");
		View pad = vnc.touchpad;
		// At speed 1.5 the 40 by 20 swipe below should move the cursor by 60 by 30, within one
		// pixel.
		vnc.touchpad.cursorSpeed = 1.5f;
		float x0 = vnc.data.cursorX, y0 = vnc.data.cursorY;
		App.swipe(pad, 100, 100, 140, 120);
		assertEquals(x0 + 60, vnc.data.cursorX, 1);
		assertEquals(y0 + 30, vnc.data.cursorY, 1);
		assertEquals(cursor(), pointer());
		App.tap(pad, 200, 300);
		App.later(400);
		expect("press1 release1");
		App.tap(pad, vnc.touchpad.mouse2Rect.centerX(), vnc.touchpad.mouse2Rect.centerY());
		App.later(400);
		expect("press3 release3");
		// Double tap and move drags; with t_releasehold the button stays down until the next tap.
		App.tap(pad, 100, 100);
		App.later(100);
		App.swipe(pad, 100, 100, 160, 100);
		expect("press1");
		App.later(400);
		App.tap(pad, 100, 100);
		App.later(400);
		expect("release1");
		// Two- and three-finger taps do the touchpad's t_2ftap and t_3ftap, not the touch mouse's.
		settings("t_2ftap", "1");
		settings("t_3ftap", "0");
		settings("m_2ftap", "3");
		settings("m_3ftap", "3");
		fingerTap(pad, 2);
		expect("press3 release3");
		fingerTap(pad, 3);
		expect("press2 release2");
	}

	static void fingerTap(View view, int fingers) {
		// Finger n sits at x 100·n on y 100. Each pointer event lists all fingers down so far, so
		// copyOf takes 2n coordinates. Fingers lift in reverse: for three, index 2 goes up first
		// with six values, then index 1 with four.
		float[] xy = { 100, 100, 200, 100, 300, 100 };
		App.touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		for (int n = 2; n <= fingers; n++)
			App.touch(view, MotionEvent.ACTION_POINTER_DOWN | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
					java.util.Arrays.copyOf(xy, 2 * n));
		for (int n = fingers; n >= 2; n--)
			App.touch(view, MotionEvent.ACTION_POINTER_UP | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
					java.util.Arrays.copyOf(xy, 2 * n));
		App.touch(view, MotionEvent.ACTION_UP, 100, 100);
		App.later(400);
	}

	@Test
	public void screenEdgesScrollSendKeysOpenBarsAndKeepAngleAndSpeed() throws Exception {
		View mouse = vnc.touchmouse;
		int w = mouse.getWidth(), h = mouse.getHeight();
		// Each swipe runs along an edge, 5 px in: down the right edge gives wheel button 5, down
		// the left edge gives Down keys, and across the bottom gives Right keys.
		App.swipe(mouse, w - 5, 100, w - 5, 300);
		expect("(press5 release5 ?)+");
		App.swipe(mouse, 5, 100, 5, 200);
		expect("(key:Down up:Down ?)+");
		App.swipe(mouse, 100, h - 5, 200, h - 5);
		expect("(key:Right up:Right ?)+");
		// A 20 px swipe up from the bottom edge sets key mode 1, and a 55 px swipe sets mode 2 and
		// shows the key bar.
		App.swipe(mouse, 150, h - 5, 150, h - 25);
		assertEquals(1, vnc.keyview.keyMode);
		App.swipe(mouse, 150, h - 5, 150, h - 60);
		assertEquals(2, vnc.keyview.keyMode);
		assertEquals(View.VISIBLE, vnc.keyview.getVisibility());
		vnc.actionbar.hide();
		App.swipe(mouse, 150, 5, 150, 100);
		assertTrue(vnc.actionbar.isShowing());
		int angle = vnc.touchmouse.mAngle;
		// A rightward swipe along the top edge raises mAngle. A leftward swipe along the
		// touchpad's top edge lowers cursorSpeed below 1. Both values must survive restart.
		App.swipe(mouse, 100, 5, 200, 5);
		assertTrue(vnc.touchmouse.mAngle > angle);
		App.menu(vnc, "Touchpad");
		App.swipe(vnc.touchpad, 200, 5, 100, 5);
		float speed = vnc.touchpad.cursorSpeed;
		assertTrue(speed < 1);
		angle = vnc.touchmouse.mAngle;
		VncActivity next = App.session(restart()).get();
		assertEquals(angle, next.touchmouse.mAngle);
		assertEquals(speed, next.touchpad.cursorSpeed, 0.001);
	}

	/** Two fingers about (cx, cy) moving from span0 apart to span1 apart. */
	static void pinch(View view, float cx, float cy, float span0, float span1) {
		int second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		App.touch(view, MotionEvent.ACTION_DOWN, cx - span0 / 2, cy);
		App.touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << second), cx - span0 / 2, cy, cx + span0 / 2, cy);
		for (int i = 1; i <= 10; i++) {
			App.later(16);
			// With span0 180 and span1 300, step 5 puts the fingers 240 apart, 120 on each side of
			// cx.
			float span = span0 + (span1 - span0) * i / 10;
			App.touch(view, MotionEvent.ACTION_MOVE, cx - span / 2, cy, cx + span / 2, cy);
		}
		App.touch(view, MotionEvent.ACTION_POINTER_UP | (1 << second), cx - span1 / 2, cy, cx + span1 / 2, cy);
		App.touch(view, MotionEvent.ACTION_UP, cx - span1 / 2, cy);
		App.later(400);
	}

	@Test
	public void pinchZoomsAboutFocusPanAndFlingMoveTheView() throws Exception {
		View mouse = vnc.touchmouse;
		float fit = vnc.data.getScale();
		float cx = mouse.getWidth() / 2f, cy = mouse.getHeight() / 2f;
		// fx is the framebuffer x under the screen centre, cx / scale + visLeft. The assertion
		// after the pinch requires it to stay within 2, so zoom keeps the focus point still.
		float fx = cx / fit + vnc.data.visLeft;
		pinch(mouse, cx, cy, 180, 300);
		assertTrue(vnc.data.getScale() > 1.2 * fit);
		assertEquals(fx, cx / vnc.data.getScale() + vnc.data.visLeft, 2);
		float left = vnc.data.visLeft;
		App.touch(mouse, MotionEvent.ACTION_DOWN, 200, 300);
		for (int x = 190; x >= 150; x -= 10)
			App.touch(mouse, MotionEvent.ACTION_MOVE, x, 300);
		App.later(100);
		App.touch(mouse, MotionEvent.ACTION_UP, 150, 300);
		// Dragging 50 screen pixels left pans the view right by 50 / scale framebuffer pixels.
		assertEquals(left + 50 / vnc.data.getScale(), vnc.data.visLeft, 0.5);
		// A fling goes on panning after the finger lifts, by ever smaller steps.
		App.touch(mouse, MotionEvent.ACTION_DOWN, 250, 300);
		for (int x = 244; x >= 220; x -= 6) {
			App.later(10);
			App.touch(mouse, MotionEvent.ACTION_MOVE, x, 300);
		}
		App.touch(mouse, MotionEvent.ACTION_UP, 220, 300);
		float lifted = vnc.data.visLeft;
		App.later(10);
		float step1 = vnc.data.visLeft - lifted;
		App.later(100);
		float later = vnc.data.visLeft;
		App.later(10);
		assertTrue(step1 > 0);
		// The 10 ms step just after the lift must be positive, and a 10 ms step 100 ms later must
		// be smaller, so the fling slows down.
		assertTrue(vnc.data.visLeft - later < step1);
		pinch(mouse, cx, cy, 300, 180);
		pinch(mouse, cx, cy, 300, 180);
		// Two pinches in zoom out further than the earlier zoom in, yet the scale ends at fit, so
		// zooming out stops at the fit scale.
		assertEquals(fit, vnc.data.getScale(), 0.001);
		// In zoom document mode a pinch is Ctrl with the wheel.
		settings("m_2fpinch", "1");
		pinch(mouse, cx, cy, 180, 300);
		// The wheel clicks must come between Ctrl press and release, and the view scale must not
		// change.
		expect("key:Control_L (press4 release4 )+up:Control_L");
		assertEquals(fit, vnc.data.getScale(), 0.001);
	}

	/** Taps the key of the shown key bar whose code this is. */
	void key(int code) {
		// Matches on the key's first code and taps its centre, offset by the view's padding since
		// key positions are inside it.
		for (android.inputmethodservice.Keyboard.Key k : vnc.keyview.getKeyboard().getKeys()) {
			if (k.codes[0] == code) {
				App.tap(vnc.keyview, vnc.keyview.getPaddingLeft() + k.x + k.width / 2,
						vnc.keyview.getPaddingTop() + k.y + k.height / 2);
				App.later(100);
				return;
			}
		}
		fail("no key " + code);
	}

	@Test
	public void keyBarSendsKeysHoldsModifiersAndSwitches() throws Exception {
		int h = vnc.touchmouse.getHeight();
		App.swipe(vnc.touchmouse, 150, h - 5, 150, h - 60);
		assertEquals(2, vnc.keyview.keyMode);
		// Code 2 switches the bar to the function keyboard, key mode 3. Its fourth key shows the
		// icon of the profile's OS 2.
		key(2);
		assertEquals(3, vnc.keyview.keyMode);
		assertSame(vnc.keyview.functionKey, vnc.keyview.getKeyboard());
		assertEquals(R.drawable.ic_action_wlinux, shadowOf(vnc.keyview.fkey.get(3).icon).getCreatedFromResId());
		key(0xff1b);
		expect("key:Escape up:Escape");
		// Shift is toggled: the first tap presses it before F5, and the second releases it after.
		key(KeyView.SHIFT_MASK);
		key(0xffc2);
		key(KeyView.SHIFT_MASK);
		expect("key:Shift_L key:F5 up:F5 up:Shift_L");
		key(KeyView.CTRL_MASK);
		key(KeyView.ALT_MASK);
		// Code 0 hides the bar, and the held Ctrl and Alt are released as it closes.
		key(0);
		assertEquals(View.GONE, vnc.keyview.getVisibility());
		expect("key:Control_L key:Alt_L up:Control_L up:Alt_L");
		App.swipe(vnc.touchmouse, 150, h - 5, 150, h - 60);
		// Code 1 toggles whether the on-screen mouse is shown.
		key(1);
		assertFalse(vnc.touchmouse.isMouseShow);
		key(1);
		assertTrue(vnc.touchmouse.isMouseShow);
		key(2);
		key(2);
		assertSame(vnc.keyview.modifierKey, vnc.keyview.getKeyboard());
	}

	@Test
	public void settingsScreenChangesTheSession() throws Exception {
		App.menu(vnc, "Settings");
		Intent settings = shadowOf(vnc).getNextStartedActivityForResult().intent;
		com.lanrono.vnchid.ui.PrefActivity prefs = org.robolectric.Robolectric
				.buildActivity(com.lanrono.vnchid.ui.PrefActivity.class, settings).setup().get();
		App.idle();
		android.preference.PreferenceFragment fragment = (android.preference.PreferenceFragment) prefs
				.getFragmentManager().findFragmentByTag("MenuPrefFragment");
		// Every preference key the session reads must be present on the settings screen.
		for (String key : ("g_fullscreen g_back_rc e_bluetop e_bluebottom e_blueleft e_blueright e_redbottom e_redleft "
				+ "e_redright m_tapholdmouse m_2ftap m_3ftap m_2fpinch m_longpress m_screenlongpress m_ddhold "
				+ "m_screenddhold t_releasehold t_showcursor t_showbutton t_2ftap t_3ftap t_2fpinch").split(" "))
			assertNotNull(key, fragment.findPreference(key));
		((android.preference.CheckBoxPreference) fragment.findPreference("g_back_rc")).setChecked(true);
		((android.preference.CheckBoxPreference) fragment.findPreference("e_blueright")).setChecked(false);
		// The home item ends the settings screen, and its result is then handed back to the
		// session activity.
		prefs.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL,
				new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		assertTrue(prefs.isFinishing());
		shadowOf(vnc).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
		vnc.onBackPressed();
		expect("press3 release3");
		assertFalse(vnc.isFinishing());
		int w = vnc.touchmouse.getWidth();
		App.swipe(vnc.touchmouse, w - 5, 100, w - 5, 300);
		Thread.sleep(500);
		expect("");
	}

	@Test
	public void welcomeShowsUntilDontShowAgain() throws Exception {
		// After the restart, a new session activity from the fresh intent shows the Welcome
		// dialog. Its negative button is the one that stops it from showing again.
		Intent next = restart();
		org.robolectric.Robolectric.buildActivity(VncActivity.class, next).setup();
		App.idle();
		assertEquals("Welcome", shadowOf(App.dialog()).getTitle().toString());
		App.dialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		App.idle();
		int shown = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
		org.robolectric.Robolectric.buildActivity(VncActivity.class, next).setup();
		App.idle();
		// No dialog was added by the next session activity, so the choice is stored.
		assertEquals(shown, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
	}
}
