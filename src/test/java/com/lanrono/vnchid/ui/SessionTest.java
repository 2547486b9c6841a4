package com.lanrono.vnchid.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.lanrono.vnchid.XvncServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sessions against a real VNC server, each started from the profile list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionTest {

	static final String[] VNC_AUTH = { "-SecurityTypes", "VncAuth", "-UseBlacklist=0", "-PasswordFile" };

	static String[] vncAuth(String password) throws Exception {
		String[] args = java.util.Arrays.copyOf(VNC_AUTH, VNC_AUTH.length + 1);
		args[VNC_AUTH.length] = XvncServer.passwordFile(password);
		return args;
	}

	/** Saves one profile for the server, taps it, and returns what the tap started. */
	static Intent tap(MainActivity main, XvncServer server, String username, String pass) throws Exception {
		App.saveProfile(main, "desk", username, pass, "127.0.0.1", "" + server.port, VncProfiles.OS_LINUX);
		return App.tapProfile(main, main.arrayName.size() - 2);
	}

	/** Types a password into the prompt and connects, waiting for what that starts. */
	static Intent answerPrompt(MainActivity main, String password) throws Exception {
		AlertDialog prompt = App.dialog();
		assertEquals("desk", shadowOf(prompt).getTitle().toString());
		((EditText) shadowOf(prompt).getView()).setText(password);
		final Intent[] next = new Intent[1];
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final MainActivity m = main;
		final AlertDialog before = prompt;
		App.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(m).getNextStartedActivity();
				return next[0] != null || App.dialog() != before;
			}
		});
		return next[0];
	}

	static int pixel(VncActivity vnc, int x, int y) {
		return ((BitmapDrawable) vnc.canvas.getDrawable()).getBitmap().getPixel(x, y);
	}

	@Test
	public void rightPasswordShowsTheRemoteDesktop() throws Exception {
		try (XvncServer server = new XvncServer(vncAuth("secret12"))) {
			Intent intent = tap(App.start(), server, "", "secret12");
			assertEquals(VncActivity.class.getName(), intent.getComponent().getClassName());
			final VncActivity vnc = App.session(intent).get();
			assertEquals("desk", vnc.actionbar.getTitle());
			server.x("xsetroot", "-solid", "#00ff00");
			App.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					App.draw(vnc);
					return vnc.canvas.getDrawable() != null && pixel(vnc, 20, 20) == 0xff00ff00;
				}
			});
			Bitmap remote = ((BitmapDrawable) vnc.canvas.getDrawable()).getBitmap();
			assertEquals(320, remote.getWidth());
			assertEquals(240, remote.getHeight());
			assertEquals(0xff00ff00, pixel(vnc, 300, 230));
		}
	}

	@Test
	public void wrongOrEmptyPasswordPromptsAndTypedOneIsUsedOnce() throws Exception {
		try (XvncServer server = new XvncServer(vncAuth("secret12"))) {
			MainActivity main = App.start();
			assertNull(tap(main, server, "", "wrong"));
			assertNotNull(answerPrompt(main, "secret12"));
			// The stored password is wrong again at the next start.
			assertNull(App.tapProfile(main, main.arrayName.size() - 2));
			assertTrue(App.dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("Connect"));
		}
		try (XvncServer server = new XvncServer(vncAuth("secret12"))) {
			MainActivity main = App.start();
			assertNull(tap(main, server, "", ""));
			assertNotNull(answerPrompt(main, "secret12"));
		}
	}

	@Test
	public void usernameLogsInThroughPlain() throws Exception {
		try (XvncServer server = new XvncServer("-SecurityTypes", "Plain", "-PlainUsers=vnctest",
				"-PAMService=tigervnc", "-UseBlacklist=0")) {
			MainActivity main = App.start();
			assertNull(tap(main, server, "vnctest", "wrong"));
			Intent intent = answerPrompt(main, "vncpass1");
			assertNotNull(intent);
			App.session(intent);
			assertTrue(App.session().isRunning);
		}
	}

	@Test
	public void nothingListeningShowsError() throws Exception {
		int port;
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		MainActivity main = App.start();
		App.saveProfile(main, "desk", "", "pw", "127.0.0.1", "" + port, 0);
		assertNull(App.tapProfile(main, 0));
		assertEquals("Error", shadowOf(App.dialog()).getTitle().toString());
		assertTrue(shadowOf(App.dialog()).getMessage().toString().contains("127.0.0.1:" + port));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void keysAndTapsReachTheServer() throws Exception {
		try (XvncServer server = new XvncServer()) {
			final VncActivity vnc = App.session(tap(App.start(), server, "", "")).get();
			final File events = new File("target/xev-" + server.display + ".txt");
			Process xev = server.watch(events, "xev", "-root");
			try {
				Thread.sleep(1000);
				vnc.canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
				vnc.canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
				App.touch(vnc.touchmouse, MotionEvent.ACTION_DOWN, 100, 200);
				App.touch(vnc.touchmouse, MotionEvent.ACTION_UP, 100, 200);
				shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
				App.waitUntil(new Callable<Boolean>() {
					public Boolean call() throws Exception {
						String seen = XvncServer.read(events);
						return seen.contains("keysym 0x61, a") && seen.contains("keysym 0xff0d, Return")
								&& seen.contains("ButtonPress");
					}
				});
				assertTrue(XvncServer.read(events).contains("button 1,"));
				int x = (int) (100 / vnc.data.getScale() + vnc.data.visLeft);
				int y = (int) (200 / vnc.data.getScale() + vnc.data.visTop);
				assertEquals("x:" + x + " y:" + y, server.x("xdotool", "getmouselocation").substring(0, ("x:" + x + " y:" + y).length()));
			} finally {
				xev.destroy();
			}
		}
	}

	@Test
	public void endSessionClosesAndLostServerIsShownOnce() throws Exception {
		try (XvncServer server = new XvncServer()) {
			MainActivity main = App.start();
			Intent intent = tap(main, server, "", "");
			VncActivity vnc = App.session(intent).get();
			vnc.onBackPressed();
			assertEquals("End session?", shadowOf(App.dialog()).getMessage().toString());
			App.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			App.idle();
			assertTrue(vnc.isFinishing());
			shadowOf(main).receiveResult(intent, android.app.Activity.RESULT_CANCELED, null);
			App.waitUntil(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return XvncServer.read(new File("target/xvnc-" + server.display + ".log")).contains("closed");
				}
			});
			assertFalse(App.session().isRunning);
		}
		XvncServer server = new XvncServer();
		final VncActivity vnc = App.session(tap(App.start(), server, "", "")).get();
		server.close();
		App.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				App.draw(vnc);
				return App.dialog().isShowing();
			}
		});
		assertEquals("Connection to the server lost", shadowOf(App.dialog()).getMessage().toString());
		int dialogs = ShadowDialog.getShownDialogs().size();
		App.draw(vnc);
		App.draw(vnc);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}
}
