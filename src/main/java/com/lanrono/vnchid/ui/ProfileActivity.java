/*
 * Edits one VNC profile and saves it through SqlHandler. The request code added by
 * MainActivity.startActivityForResult is kept in mCode. A code of 0 means a new profile, while a
 * positive code is the id of the profile to load and update. Saving checks the form, writes the
 * row, and returns RESULT_OK with the id so the caller reloads its list. Help and Save are action
 * bar submenus.
 */
package com.lanrono.vnchid.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

public class ProfileActivity extends SherlockActivity {

	SqlHandler sql;
	EditText editName, editUsername, editPass, editIP, editPort;
	Spinner spinOS;
	int mCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
		
		getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
		getSherlock().getActionBar().setTitle("Setup");

		editName = (EditText) findViewById(R.id.editName);
		editUsername = (EditText) findViewById(R.id.editUsername);
		editPass = (EditText) findViewById(R.id.editPass);
		editIP = (EditText) findViewById(R.id.editIP);
		editPort = (EditText) findViewById(R.id.editPort);
		spinOS = (Spinner) findViewById(R.id.spinOS);

		sql = new SqlHandler(this);

		Bundle bundle = getIntent().getExtras();
		mCode = bundle.getInt("requestCode", 0);
		if (mCode > 0) {
			loadProfile(mCode);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.SetSegment(ProfileActivity.this);
	}

	private void SaveClick() {
		int id = saveProfile();
		if (id != -1) {
			Intent intent = new Intent();
			// New profiles return the inserted row id; edits return mCode, because updateProfile
			// gives a row count rather than an id.
			if (mCode == 0)
				intent.putExtra("id", id);
			else
				intent.putExtra("id", mCode);
			setResult(RESULT_OK, intent);
			ProfileActivity.this.finish();
		} else {
			// saveProfile returns -1 both for an empty IP and for a failure, so the IP field is
			// checked again to pick the message.
			Toast.makeText(ProfileActivity.this, editIP.getText().length() == 0
					? "IP address cannot be empty" : "Profile not saved", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns the new id, the updated row count, or -1 when the IP is empty or an exception is
	 * thrown. A blank name falls back to the IP, and the OS is the spinner position.
	 */
	public int saveProfile() {
		int id = -1;
		try {
			String ip, pass, name, port, username;
			int os;

			ip = editIP.getText().toString();
			pass = editPass.getText().toString();
			name = editName.getText().toString();
			port = editPort.getText().toString();
			username = editUsername.getText().toString();
			os = spinOS.getSelectedItemPosition();

			if (ip.length() != 0) {
				if (pass.length() == 0)
					pass = "";
				if (name.length() == 0)
					name = ip;
				// An empty port defaults to 5900; an unparsable one throws, is logged and leaves -1.
				if (port.length() == 0)
					port = String.valueOf(VncProfiles.DEFAULT_PORT);
				if (username.length() == 0)
					username = "";

				VncProfiles vp = new VncProfiles(name, username, pass, ip,
						Integer.valueOf(port), os);
				if (mCode == 0)
					id = sql.addNewProfile(vp);
				else
					id = sql.updateProfile(vp, mCode);
			}

		} catch (Exception e) {
			Log.e("ProfileActivity", "Profile not saved", e);
		}
		return id;
	}

	/**
	 * The spinner position is set straight from the stored OS value, the reverse of how
	 * saveProfile reads it.
	 */
	public void loadProfile(int id) {
		VncProfiles profile = sql.getProfile(id);
		editName.setText(profile._name);
		editUsername.setText(profile._username);
		editPass.setText(profile._pass);
		editIP.setText(profile._ip);
		editPort.setText(Integer.toString(profile._port));
		spinOS.setSelection(profile._os);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu helpMenu = menu.addSubMenu("Help");
		helpMenu.getItem().setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		SubMenu saveMenu = menu.addSubMenu("Save");
		saveMenu.getItem().setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	/**
	 * Help and Save carry no item ids, so they are matched by title; the home item triggers back.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Handle item selection
		if (item.getTitle() == "Help") {
			showHelpDialog();
		}

		if (item.getTitle() == "Save") {
			this.SaveClick();
		} else if (item.getItemId() == android.R.id.home) {
			this.onBackPressed();
		}

		return super.onMenuItemSelected(featureId, item);
	}

	private void showHelpDialog() {
		String msg = getResources().getString(R.string.instructions);
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this)
				.setTitle("Instructions").setMessage(msg)
				.setNeutralButton("Dismiss", null);
		AlertDialog alert = myAlertDialog.create();
		alert.show();
	}
}
