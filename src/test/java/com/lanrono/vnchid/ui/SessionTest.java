package com.lanrono.vnchid.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ListView;

import com.lanrono.vnchid.XvncServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionTest {

	@Test
	public void startsWithPassword() throws Exception {
		try (XvncServer server = new XvncServer("-SecurityTypes", "VncAuth", "-PasswordFile",
				XvncServer.passwordFile("secret12"))) {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			new SqlHandler(main).addNewProfile(new VncProfiles("desk", "", "secret12", "127.0.0.1", server.port, 2));
			// reload
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			ListView list = (ListView) main.findViewById(R.id.listView1);
			shadowOf(list).performItemClick(0);
			Intent next = null;
			for (int i = 0; i < 200 && next == null; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(main).getNextStartedActivity();
			}
			assertNotNull(next);
			server.x("xsetroot", "-solid", "red");
			VncActivity vnc = Robolectric.buildActivity(VncActivity.class, next).setup().get();
			assertEquals("desk", vnc.actionbar.getTitle());
			int pixel = 0;
			for (int i = 0; i < 100 && pixel != 0xffff0000; i++) {
				Thread.sleep(50);
				Bitmap bmp = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
				vnc.getWindow().getDecorView().draw(new Canvas(bmp));
				shadowOf(Looper.getMainLooper()).idle();
				if (vnc.canvas.getDrawable() != null)
					pixel = ((BitmapDrawable) vnc.canvas.getDrawable()).getBitmap().getPixel(20, 20);
			}
			Bitmap b = ((BitmapDrawable) vnc.canvas.getDrawable()).getBitmap();
			assertEquals(320, b.getWidth());
			assertEquals(240, b.getHeight());
			assertEquals(Integer.toHexString(0xffff0000), Integer.toHexString(pixel));
			android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog(); d.dismiss();
			shadowOf(Looper.getMainLooper()).idle();
			vnc.keyview.showKeyboard(3);
			shadowOf(Looper.getMainLooper()).idle();
			Bitmap bmp = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
			vnc.getWindow().getDecorView().draw(new Canvas(bmp));
			try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/vnc.png")) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
		}
	}
}
