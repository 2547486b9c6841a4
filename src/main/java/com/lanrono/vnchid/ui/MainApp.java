package com.lanrono.vnchid.ui;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application; it holds the one Tracker that Analytics sends through.
 */
public class MainApp extends Application {

	private Tracker tracker;

	public synchronized Tracker getTracker() {
		// Made on first use; synchronized so two threads never create two trackers.
		if (tracker == null)
			tracker = new Tracker();
		return tracker;
	}
}
