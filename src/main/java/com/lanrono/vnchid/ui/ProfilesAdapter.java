package com.lanrono.vnchid.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The profile list's rows: each name with the icon of its OS (VncProfiles.OS_*); a row whose OS
 * is -1, the trailing "Create new profile", has none.
 */
public class ProfilesAdapter extends ArrayAdapter<String> {

	/**
	 * Indexed by the OS value: 0, 1 and 2, in this order.
	 */
	private static final int[] OS_ICONS = { R.drawable.ic_action_wwin,
			R.drawable.ic_action_wmac, R.drawable.ic_action_wlinux };
	private final ArrayList<Integer> os;

	public ProfilesAdapter(Context context, ArrayList<String> names, ArrayList<Integer> os) {
		super(context, android.R.layout.simple_list_item_1, names);
		this.os = os;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		// os must have an entry for every name, at the same position. Resource id 0 sets no
		// drawable.
		int icon = os.get(position) < 0 ? 0 : OS_ICONS[os.get(position)];
		row.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		return row;
	}
}
