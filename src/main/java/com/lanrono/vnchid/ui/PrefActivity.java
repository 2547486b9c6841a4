/*
 * Shows the settings defined in R.xml.preferences. Before Honeycomb they are loaded directly into
 * the activity; from Honeycomb on they go through MenuPrefFragment placed in R.id.container. When
 * no Session exists, it also starts MainActivity with the activities above it cleared. The up
 * button acts as back.
 */
package com.lanrono.vnchid.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lanrono.vnchid.Session;

@SuppressLint("NewApi")
public class PrefActivity extends SherlockPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Session session = Session.getInstance(false);
		// Without a session, MainActivity is brought to the top with the activities above it
		// cleared.
		if (session == null) {
			Intent intent = new Intent(PrefActivity.this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

		getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
		getSherlock().getActionBar().setTitle("Settings");

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			addPreferencesFromResource(R.xml.preferences);
		} else {
			setContentView(R.layout.settings);
			MenuPrefFragment listFragment = new MenuPrefFragment();
			getFragmentManager().beginTransaction()
					.replace(R.id.container, listFragment, "MenuPrefFragment")
					.commit();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.SetSegment(PrefActivity.this);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean retVal;
		// Home is handled here and reported as not consumed by returning false.
		if (item.getItemId() == android.R.id.home) {
			this.onBackPressed();
			retVal = false;
		} else {
			retVal = super.onMenuItemSelected(featureId, item);
		}
		return retVal;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class MenuPrefFragment extends PreferenceFragment {
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}
	}
}
