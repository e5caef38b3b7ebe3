/*
 * Backs the reorder list: one row per bar item, with a label and an on/off toggle. A row's
 * position maps to an item number through the saved order, stored as "key_order_item" plus the row
 * number. A row with no saved entry shows the item of the same number. Moving a row rewrites the
 * whole saved order, and tapping a toggle writes that item's on setting. ShowTimeService reads the
 * order and settings back through the static helpers.
 */
package wan.util.showtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class ShowTimeDragAdapter extends BaseAdapter {

	/**
	 * An item number indexes both this array and itemKeys, so the two must keep the same order and
	 * length.
	 */
	static int[] itemLabelIds = {R.string.str_date, R.string.str_line_break1, R.string.str_time,
			R.string.str_line_break2, R.string.str_battery, R.string.str_temperature, R.string.str_plug,
			R.string.str_line_break3, R.string.str_network, R.string.str_line_break4, R.string.str_memo,
			R.string.str_line_break5, R.string.str_timer, R.string.str_memory, R.string.str_volume};
	/** The settings that turn the items on, as loadCheckedStates reads them. */
	static String[] itemKeys = {"key_showtime_date_on", "key_showtime_line_break1_on", "key_showtime_time_on",
			"key_showtime_line_break2_on", "key_showtime_show_battery", "key_showtime_temperature_on",
			"key_showtime_plug_on", "key_showtime_line_break3_on", "key_showtime_network_on",
			"key_showtime_line_break4_on", "key_showtime_memo_on", "key_showtime_line_break5_on",
			"key_timer_on", "key_showtime_memory_on", "key_showtime_volume_on"};

	/**
	 * Lists owned by the screen and changed here in place, so the screen sees each move and
	 * toggle. labels[i] and checked[i] describe the row at position i.
	 */
	LayoutInflater inflater;
	SharedPreferences prefs;
	int[] layouts, labelViewIds, toggleViewIds;
	ArrayList<String> labels;
	ArrayList<Boolean> checked;

	public ShowTimeDragAdapter(Context context, int[] layouts, int[] labelViewIds, int[] toggleViewIds,
			ArrayList<String> labels, ArrayList<Boolean> checked) {
		inflater = LayoutInflater.from(context);
		prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		this.layouts = layouts;
		this.labelViewIds = labelViewIds;
		this.toggleViewIds = toggleViewIds;
		this.labels = labels;
		this.checked = checked;
	}

	/** Date and temperature are saved as numeric strings, the other items as booleans. */
	static boolean isOn(SharedPreferences prefs, int item) {
		if (item == 0 || item == 5) {
			// A saved value that is not a number throws NumberFormatException here.
			return Integer.parseInt(prefs.getString(itemKeys[item], "0")) > 0;
		}
		return prefs.getBoolean(itemKeys[item], false);
	}

	/** The item shown at this row, by the saved order. */
	static int itemAt(SharedPreferences prefs, int row) {
		// With nothing saved the order is 0, 1, 2, ..., so row 3 shows item 3.
		return prefs.getInt("key_order_item" + row, row);
	}

	public void moveItem(int from, int to) {
		// The full current order is read first, because every row's entry is written back below,
		// including rows that never moved.
		ArrayList<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < labels.size(); i++) {
			order.add(itemAt(prefs, i));
		}
		// Removing, then inserting, shifts the rows in between. For example, order [0,1,2] with
		// from 2 and to 0 becomes [2,0,1].
		order.add(to, order.remove(from));
		// Labels and states move the same way, so they stay aligned with the saved order.
		labels.add(to, labels.remove(from));
		checked.add(to, checked.remove(from));
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < order.size(); i++) {
			editor.putInt("key_order_item" + i, order.get(i));
		}
		// The commit reaches the preference listener of a running ShowTimeService, so the bar
		// follows the new order.
		editor.commit();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return labels.size();
	}

	@Override
	public Object getItem(int position) {
		return labels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only the first entry of layouts, labelViewIds and toggleViewIds is used, for every row.
		View row = convertView != null ? convertView : inflater.inflate(layouts[0], parent, false);
		((TextView) row.findViewById(labelViewIds[0])).setText(labels.get(position));
		final ToggleButton toggle = row.findViewById(toggleViewIds[0]);
		toggle.setChecked(checked.get(position));
		// A recycled row gets a new listener each time, so the captured position always matches
		// the row currently shown.
		toggle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean on = toggle.isChecked();
				checked.set(position, on);
				// The setting written belongs to the item shown at this row, not to the row
				// number, so a moved row still switches its own item.
				int item = itemAt(prefs, position);
				SharedPreferences.Editor editor = prefs.edit();
				if (item == 0 || item == 5) {
					// Date and temperature are written as "1" or "0", matching how isOn reads
					// them.
					editor.putString(itemKeys[item], on ? "1" : "0");
				} else {
					editor.putBoolean(itemKeys[item], on);
				}
				editor.commit();
			}
		});
		return row;
	}
}
