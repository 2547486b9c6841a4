/*
 * Shows the saved VNC profiles as a list whose last row opens a new-profile screen, and starts a
 * connection for the chosen profile. A list row maps to a database id by adding one to its
 * position. The two parallel arrays are rebuilt from SqlHandler after each add, edit or delete.
 * Starting a profile hands a Bundle to the shared Session with vncRunnable as its callback. That
 * callback either asks for a password and restarts the profile, or opens VncActivity with request
 * code 111; when VncActivity returns, the connection is closed. Ads are loaded on create and the
 * analytics segment is sent on start.
 */
package com.lanrono.vnchid.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;
import com.appbrain.AppBrain;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.lanrono.vnchid.Session;
import com.lanrono.vnchid.Utils;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SherlockActivity implements AdapterView.OnItemClickListener {

	SqlHandler sql;
	ProfilesAdapter profilesAdapter;
	/**
	 * Parallel lists holding each row's name and OS value, with a trailing "Create new profile"
	 * entry whose OS is -1.
	 */
	ArrayList<String> arrayName = new ArrayList<String>();
	ArrayList<Integer> arrayOS = new ArrayList<Integer>();
	DisplayMetrics mDisplay;
	/**
	 * One-time password from the prompt. When set, it replaces the stored password on the next
	 * startProfile and is then cleared.
	 */
	String temppass;
	private InterstitialAd interstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSherlock().getActionBar().setTitle("DesktopVNC");

		setContentView(R.layout.main);

		mDisplay = new DisplayMetrics();
		((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(mDisplay);

		sql = new SqlHandler(this);
		getAllProfiles();
		profilesAdapter = new ProfilesAdapter(this, arrayName, arrayOS);

		ListView listProfiles = (ListView) findViewById(R.id.listView1);
		listProfiles.setOnItemClickListener(this);
		listProfiles.setAdapter(profilesAdapter);

		registerForContextMenu(listProfiles);

		// Run AppBrain
		AppBrain.initApp(MainActivity.this);

		// Run ADMOB
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getResources().getString(R.string.admob_i));
		interstitial.loadAd(adRequest);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.SetSegment(MainActivity.this);
	}

	@Override
	public void onBackPressed() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		} else {
			AppBrain.getAds().showInterstitial(MainActivity.this);
		}
		MainActivity.this.finish();
	}

	private void getAllProfiles() {
		arrayName.clear();
		arrayOS.clear();
		List<VncProfiles> profiles = sql.getAllProfiles();
		for (VncProfiles vp : profiles) {
			arrayName.add(vp._name);
			arrayOS.add(vp._os);
		}
		// This sentinel row keeps arrayName one longer than the number of profiles, which the size
		// checks in onItemClick, onCreateContextMenu, editProfile and deleteProfile rely on.
		arrayName.add("Create new profile");
		arrayOS.add(-1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Converts the 0-based row to a 1-based id. With two profiles the list has three rows, and
		// tapping row 2 gives 3 >= 3, so a new profile is created.
		position++;
		if (position >= arrayName.size()) {
			newProfile();
		} else {
			startProfile(position);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Every request code is also put into the intent, so ProfileActivity can read 0 as a new
		// profile and any positive code as the id to edit.
		intent.putExtra("requestCode", requestCode);
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Codes below 100 come from ProfileActivity (0 for new, the id for an edit) and reload the
		// list only when it saved; 111 is the return from VncActivity.
		if (requestCode < 100 && resultCode == RESULT_OK) {
			getAllProfiles();
			profilesAdapter.notifyDataSetChanged();
		}else if(requestCode == 111){
			Session session = Session.getInstance(false);
			if (session != null){
				session.closeConnection();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The last row, the create entry, gets no menu.
		if (info.position < arrayName.size() - 1){
			int id=0,order=0;
			// All items share item id 0, so onContextItemSelected tells them apart by order: 0 is
			// Start, 1 is Edit, 2 is Delete.
			menu.add(id, 0, order++, "Start");
			menu.add(id, 0, order++, "Edit");
			menu.add(id, 0, order++, "Delete");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		int id = 0; // sql use 1-based index

		int itemId = item.getOrder();
		if (itemId == 0) {
			id = info.position + 1;
			startProfile(id);
		} else if (itemId == 1) {
			id = info.position + 1;
			editProfile(id);
		} else if (itemId == 2) {
			id = info.position + 1;
			deleteProfile(id);
		}
		return true;
	}

	private void startProfile(int id) {
		VncProfiles profile = sql.getProfile(id);
		Bundle bundle = new Bundle();
		bundle.putInt("id", id);
		bundle.putString("name", profile._name);
		bundle.putString("username", profile._username);
		if (temppass == null)
			bundle.putString("pass", profile._pass);
		else
			bundle.putString("pass", temppass);

		bundle.putString("ip", profile._ip);
		bundle.putInt("port", profile._port);
		bundle.putInt("os", profile._os);
		// Clearing here means a prompted password is used for one attempt only.
		temppass = null;

		Session session = Session.getInstance(true);
		session.mDisplay = mDisplay;
		// vncRunnable is passed as the callback that decides what happens after the session
		// starts.
		session.startRFB(MainActivity.this, bundle, vncRunnable);
	}

	Runnable vncRunnable = new Runnable() {
		public void run() {
			Session session = Session.getInstance(false);

			// A session that has not passed authentication leads back to the password prompt; a
			// running one opens the remote screen.
			if (!session.isPass) {
				promptPassDialog(session.id, session.name);
			} else if (session.isRunning) {
				Intent intent = new Intent(getApplicationContext(),
						VncActivity.class);
				MainActivity.this.startActivityForResult(intent, 111);
			}
		}
	};

	private void promptPassDialog(final int id, String name) {
		final EditText input = new EditText(MainActivity.this);
		input.setHint("Enter vnc password");
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
		alert.setTitle(name);
		alert.setView(input);

		alert.setPositiveButton("Connect",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// An empty entry becomes ".", so temppass is non-empty and startProfile
						// uses it instead of the stored password.
						temppass = input.getText().toString();
						if (temppass.length() == 0)
							temppass = ".";
						startProfile(id);
						dialog.dismiss();
					}
				});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
						dialog.dismiss();
					}
				});
		alert.show();
	}

	@Override
	public void onLowMemory() {
		// run() is called directly, so the body executes at once on the calling thread rather than
		// being posted.
		new Runnable() {
			public void run() {
				Session session = Session.getInstance(false);
				if (session != null)
					session.closeConnection();
				Utils.showErrorMessage(MainActivity.this,
						"Device memory low. \nTry closing others apps");
			}
		}.run();
		super.onLowMemory();
	}

	private void newProfile() {
		Intent intent = new Intent(this, ProfileActivity.class);
		MainActivity.this.startActivityForResult(intent, 0);
	}

	/**
	 * The check accepts ids from 1 up to the profile count, because arrayName holds one extra row.
	 * The id becomes the request code, which ProfileActivity uses to load that profile.
	 */
	private void editProfile(int id) {
		// sql use 1-bases index
		if (id < arrayName.size()) {
			Intent intent = new Intent(this, ProfileActivity.class);
			MainActivity.this.startActivityForResult(intent, id);
		}
	}

	/**
	 * Deletes the row and then reloads the list. SqlHandler shifts higher ids down by one, so the
	 * ids keep matching list positions.
	 */
	private void deleteProfile(int id) {
		// sql use 1-bases index
		if (id < arrayName.size()) {
			sql.deleteProfile(sql.getProfile(id));
			getAllProfiles();
			profilesAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu moreMenu = menu.addSubMenu("More");
		moreMenu.getItem().setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId,
			com.actionbarsherlock.view.MenuItem item) {
		// The More item has no id of its own, so it is matched by its title.
		if (item.getTitle().equals("More"))
			showMorePage();

		return super.onMenuItemSelected(featureId, item);
	}

	private void showMorePage() {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setData(Uri.parse("market://search?q=pub:ExamplePublisher"));
		startActivity(marketIntent);

		// Log event
		int day = Analytics.GetUsageDayCount(MainActivity.this);
		
		// The label uses the same day buckets as Analytics.SetSegment.
		Analytics.SendEvent(
				MainActivity.this,
				"MainMenu",
				"Click More",
				day == 1 ? "Day 1" : (day <= 7 ? "Day 2-7"
						: (day < 31 ? "Day 8-30" : "Day 30+")), 0);
	}
}
