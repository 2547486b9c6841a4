package com.lanrono.vnchid.ui;

import android.graphics.Bitmap;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app: the manifest's launcher activity under Robolectric with the real MainApp.
 * It prints the rows of the first screen and saves a screenshot to target/start.png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The folder target must already exist, or FileOutputStream throws and the test fails.
		MainActivity activity = App.start();
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		System.out.println("Application: " + activity.getApplication().getClass().getName());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			System.out.println("Row " + i + ": " + list.getAdapter().getItem(i));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality of 100 is ignored.
			App.draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}
}
