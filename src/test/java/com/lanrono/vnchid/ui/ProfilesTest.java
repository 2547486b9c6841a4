package com.lanrono.vnchid.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

	static String rows(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.listView1);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append(list.getAdapter().getItem(i)).append(i + 1 < list.getAdapter().getCount() ? "|" : "");
		return s.toString();
	}

	@Test
	public void startListsSavedProfilesThenCreateRow() {
		SqlHandler sql = new SqlHandler(org.robolectric.RuntimeEnvironment.getApplication());
		sql.addNewProfile(new VncProfiles("office", "", "pw", "10.0.0.1", 5900, VncProfiles.OS_WINDOWS));
		sql.addNewProfile(new VncProfiles("mac", "", "pw", "10.0.0.2", 5901, VncProfiles.OS_MAC));
		MainActivity main = App.start();
		assertEquals("office|mac|Create new profile", rows(main));
		ListView list = (ListView) main.findViewById(R.id.listView1);
		TextView row = (TextView) list.getAdapter().getView(1, null, list);
		assertNotNull(row.getCompoundDrawables()[0]);
		assertNull(((TextView) list.getAdapter().getView(2, null, list)).getCompoundDrawables()[0]);
	}

	@Test
	public void createProfileDefaultsNameAndPort() {
		MainActivity main = App.start();
		App.saveProfile(main, "", "", "", "192.168.1.9", "", VncProfiles.OS_LINUX);
		assertEquals("192.168.1.9|Create new profile", rows(main));
		VncProfiles p = main.sql.getProfile(1);
		assertEquals(5900, p._port);
		assertEquals(VncProfiles.OS_LINUX, p._os);
	}

	@Test
	public void createProfileRefusesEmptyAddress() {
		MainActivity main = App.start();
		App.saveProfile(main, "nowhere", "", "", "", "5901", 0);
		assertEquals("IP address cannot be empty", ShadowToast.getTextOfLatestToast());
		assertEquals(0, main.sql.getProfilesCount());
		assertEquals("Create new profile", rows(main));
	}

	/** Long-presses a row and picks an item of its context menu. */
	static void contextMenu(MainActivity main, int position, String title) {
		ListView list = (ListView) main.findViewById(R.id.listView1);
		list.getChildAt(position).performLongClick();
		App.idle();
		AlertDialog d = App.dialog();
		android.widget.ListView items = d.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(title)) {
				shadowOf(items).performItemClick(i);
				App.idle();
				return;
			}
		}
		fail("no " + title);
	}

	@Test
	public void editProfileFromContextMenu() {
		MainActivity main = App.start();
		App.saveProfile(main, "a", "", "", "10.0.0.1", "", 0);
		App.saveProfile(main, "b", "joe", "pw", "10.0.0.2", "5902", VncProfiles.OS_MAC);
		contextMenu(main, 1, "Edit");
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		ProfileActivity editor = org.robolectric.Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		assertEquals("b", editor.editName.getText().toString());
		assertEquals("joe", editor.editUsername.getText().toString());
		assertEquals("pw", editor.editPass.getText().toString());
		assertEquals("10.0.0.2", editor.editIP.getText().toString());
		assertEquals("5902", editor.editPort.getText().toString());
		assertEquals(VncProfiles.OS_MAC, editor.spinOS.getSelectedItemPosition());
		editor.editName.setText("b2");
		editor.editPort.setText("5903");
		App.menu(editor, "Save");
		assertTrue(editor.isFinishing());
		assertEquals(2, shadowOf(editor).getResultIntent().getIntExtra("id", 0));
		shadowOf(main).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals("a|b2|Create new profile", rows(main));
		assertEquals(5903, main.sql.getProfile(2)._port);
		assertEquals(2, main.sql.getProfilesCount());
	}

	@Test
	public void deleteProfileClosesUpIds() {
		MainActivity main = App.start();
		App.saveProfile(main, "a", "", "", "10.0.0.1", "", 0);
		App.saveProfile(main, "b", "", "", "10.0.0.2", "", 0);
		App.saveProfile(main, "c", "", "", "10.0.0.3", "", 2);
		contextMenu(main, 1, "Delete");
		assertEquals("a|c|Create new profile", rows(main));
		assertEquals("c", main.sql.getProfile(2)._name);
		assertEquals(2, main.sql.getProfilesCount());
	}

	@Test
	public void helpShowsInstructions() {
		MainActivity main = App.start();
		ListView list = (ListView) main.findViewById(R.id.listView1);
		shadowOf(list).performItemClick(0);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		ProfileActivity editor = org.robolectric.Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		App.menu(editor, "Help");
		assertEquals(editor.getString(R.string.instructions), shadowOf(App.dialog()).getMessage().toString());
		assertTrue(shadowOf(App.dialog()).getMessage().toString().contains("5900"));
	}

	@Test
	public void moreOpensMarketAndBackAsksInterstitial() {
		MainActivity main = App.start();
		assertTrue(trackerLog().contains("cd1=Day 1"));
		App.menu(main, "More");
		assertEquals("market://search?q=pub:ExamplePublisher", shadowOf(main).getNextStartedActivity().getDataString());
		assertTrue(trackerLog().contains("ea=Click More"));
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertTrue(ShadowLog.getLogsForTag("AppBrain").size() == 1);
	}

	@Test
	public void eachScreenSendsDaySegment() {
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("firstuse", System.currentTimeMillis() - 10L * 24 * 3600 * 1000).commit();
		MainActivity main = App.start();
		ListView list = (ListView) main.findViewById(R.id.listView1);
		shadowOf(list).performItemClick(0);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		org.robolectric.Robolectric.buildActivity(ProfileActivity.class, intent).setup();
		org.robolectric.Robolectric.buildActivity(PrefActivity.class).setup();
		List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Tracker");
		int segments = 0;
		for (ShadowLog.LogItem hit : hits)
			if (hit.msg.contains("cd1=Day 8-30") && hit.msg.contains("cd2=False"))
				segments++;
		assertEquals(3, segments);
	}

	@Test
	public void settingsScreenSurvivesRecreation() {
		PrefActivity prefs = org.robolectric.Robolectric.buildActivity(PrefActivity.class).setup().recreate().get();
		App.idle();
		assertNotNull(prefs.getFragmentManager().findFragmentByTag("MenuPrefFragment"));
	}

	static String trackerLog() {
		StringBuilder s = new StringBuilder();
		for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("Tracker"))
			s.append(hit.msg).append('\n');
		return s.toString();
	}
}
