/*
 * Lets the user reorder and toggle the items of the overlay display in a draggable list, and on
 * opening switches the display on and starts its service when overlay permission allows. Labels
 * come from ShowTimeDragAdapter.itemLabelIds, on/off states are read from separate preference keys
 * by loadCheckedStates, and the row order comes from the "key_order_item" keys. onCreate merges
 * these into itemLabels and itemChecked, which the adapter shows. The drag listeners change a
 * row's look while it is dragged, and the drop listener asks the adapter to move the entry. A
 * hidden dot image opens the options menu, whose reset entry restores the default order.
 */
package wan.util.showtime;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ShowTimeDragListActivity extends ListActivity {

	/**
	 * Static, so it is shared by all instances; onDestroy of any instance destroys whichever
	 * helper was created last.
	 */
	static WanAds wanAds;

	Context context;
	ShowTimeDragAdapter adapter;
	/**
	 * Labels in display order, parallel to itemChecked; both lists are handed to the adapter, so
	 * changing them in place and notifying the adapter updates the screen.
	 */
	ArrayList<String> itemLabels;
	ArrayList<Boolean> itemChecked;
	/**
	 * Labels and states in default order, indexed by item id; the order keys point into these
	 * arrays.
	 */
	String[] labels;
	Boolean[] checked;
	ImageView dotImage;
	TextView reorderText;
	SharedPreferences prefs;

	private OnItemDropListener dropListener =	new OnItemDropListener() {
		@Override
		public void drop(int from, int to) {
			// Reads the adapter back from the list rather than the field, so the move goes to
			// whatever adapter is currently set.
			ListAdapter adapter = getListAdapter();
			if (adapter instanceof ShowTimeDragAdapter) {
				((ShowTimeDragAdapter) adapter).moveItem(from, to);
				// Rebinds every visible row so the moved labels and toggles show at their new
				// positions.
				getListView().invalidateViews();
			}
		}
	};
	
	private OnItemRemoveListener removeListener = new OnItemRemoveListener() {
	};
	
	private OnItemDragListener dragListener = new OnItemDragListener() {
		// Semi-transparent grey (alpha 0x88) shown behind the row while it is dragged.
		int backgroundColor = 0x88B1B1B1;
		// Set in onStartDrag and restored in onStopDrag, so a stop only restores a real value
		// after a start.
		int defaultBackgroundColor;
		@Override
		public void drag(int from, int to, ListView listView) {
		}
		@Override
		public void onStopDrag(View view) {
			view.setVisibility(View.VISIBLE);
			view.setBackgroundColor(defaultBackgroundColor);
			ImageView imageView = view.findViewById(R.id.ImageView01);
			if (imageView != null) {
				imageView.setVisibility(View.VISIBLE);
			}
		}
		@Override
		public void onStartDrag(View view) {
			// The row is hidden while dragging; onStopDrag makes it and its image visible again.
			view.setVisibility(View.INVISIBLE);
			defaultBackgroundColor = view.getDrawingCacheBackgroundColor();
			view.setBackgroundColor(backgroundColor);
			ImageView imageView = view.findViewById(R.id.ImageView01);
			if (imageView != null) {
				imageView.setVisibility(View.INVISIBLE);
			}
		}
	};	
	
	/**
	 * Rebuilds checked[] from the stored feature settings: every slot is cleared, then slots 0 to
	 * 14 are set from fixed preference keys, so itemLabelIds needs at least fifteen entries. Date
	 * and temperature are stored as numeric strings and count as on when above zero, e.g. "2"
	 * gives true and "0" gives false; the rest are booleans that default to off.
	 */
	public void loadCheckedStates() {
		for (int i=0; i<ShowTimeDragAdapter.itemLabelIds.length; i++) {
			checked[i] = false;
		}
		if (Integer.parseInt(prefs.getString("key_showtime_date_on", "0")) > 0) {
			checked[0] = true;
		}
		if (prefs.getBoolean("key_showtime_line_break1_on", false)) {
			checked[1] = true;
		}
		if (prefs.getBoolean("key_showtime_time_on", false)) {
			checked[2] = true;
		}
		if (prefs.getBoolean("key_showtime_line_break2_on", false)) {
			checked[3] = true;
		}
		if (prefs.getBoolean("key_showtime_show_battery", false)) {
			checked[4] = true;
		}
		if (Integer.parseInt(prefs.getString("key_showtime_temperature_on", "0")) > 0) {
			checked[5] = true;
		}
		if (prefs.getBoolean("key_showtime_plug_on", false)) {
			checked[6] = true;
		}
		if (prefs.getBoolean("key_showtime_line_break3_on", false)) {
			checked[7] = true;
		}
		if (prefs.getBoolean("key_showtime_network_on", false)) {
			checked[8] = true;
		}
		if (prefs.getBoolean("key_showtime_line_break4_on", false)) {
			checked[9] = true;
		}
		if (prefs.getBoolean("key_showtime_memo_on", false)) {
			checked[10] = true;
		}
		if (prefs.getBoolean("key_showtime_line_break5_on", false)) {
			checked[11] = true;
		}
		if (prefs.getBoolean("key_timer_on", false)) {
			checked[12] = true;
		}
		if (prefs.getBoolean("key_showtime_memory_on", false)) {
			checked[13] = true;
		}
		if (prefs.getBoolean("key_showtime_volume_on", false)) {
			checked[14] = true;
		}
	}

	public void onCreate(Bundle savedInstanceState) {

		// 1. テーマ設定
    	prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
    	// Both settings are stored as numeric strings; a theme value other than 0 or 1 keeps the
    	// manifest theme.
    	int theme = Integer.parseInt(prefs.getString("key_showtime_theme", "0"));
    	int language = Integer.parseInt(prefs.getString("config_language_type", "0"));
    	ShowTimeApplication.applyLanguage(this, language);
    	// Language and theme are applied before super.onCreate and setContentView so the inflated
    	// layout uses them.
    	if (theme == 0) {
    		this.setTheme(R.style.MyWhiteTheme);		
    	} else if (theme == 1) {
    		this.setTheme(R.style.MyBlackTheme);		
    	}

		// 2. レイアウト指定、メンバ設定
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showtime_drag_list);
		context = this;
		
		wanAds = new WanAds(this);

		// 3. リスト初期化		
		labels = new String[ShowTimeDragAdapter.itemLabelIds.length];
		checked = new Boolean[ShowTimeDragAdapter.itemLabelIds.length];
		itemLabels = new ArrayList<String>(labels.length);
		itemChecked = new ArrayList<Boolean>(labels.length);
		for (int i=0; i < ShowTimeDragAdapter.itemLabelIds.length; i++) {
			labels[i] = getResources().getString(ShowTimeDragAdapter.itemLabelIds[i]);
		}
        loadCheckedStates();
		// key_order_itemN holds the item id shown in row N, defaulting to N; for example
		// key_order_item0 = 2 puts labels[2] with checked[2] in the first row.
		int t = 0;
		for (int i=0; i < ShowTimeDragAdapter.itemLabelIds.length; i++) {
			t = prefs.getInt("key_order_item" + i, i);
			itemLabels.add(labels[t]);
			itemChecked.add(checked[t]);
		}
		adapter = new ShowTimeDragAdapter(this, new int[] {R.layout.showtime_drag_item}, new int[] {R.id.TextView01}, 
				new int[] {R.id.ToggleButton01}, itemLabels, itemChecked);
		setListAdapter(adapter);

		// 4. リスト表示
		ListView lv = getListView();
		// Listeners are attached only when the layout supplies the custom drag list view.
		if (lv instanceof ShowTimeDragListView) {
			((ShowTimeDragListView) lv).setDropListener(dropListener);
			((ShowTimeDragListView) lv).setRemoveListener(removeListener);
			((ShowTimeDragListView) lv).setDragListener(dragListener);
		}

		// 5. オプションリスト表示(隠し画像ボタンを押すと出る仕組み）
		dotImage = findViewById(R.id.ImageViewDot);
		dotImage.setOnClickListener(new ImageView.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		
		// 6. テキスト文字流し
		reorderText = findViewById(R.id.TextViewReorder);
	    // Selecting the text view is what starts its marquee scrolling.
	    reorderText.setSelected(true);
	   
	    // 7. タイムバーONにして表示
		SharedPreferences.Editor editor = prefs.edit();
		// Opening this screen always records the display as on, even when the permission check
		// below keeps the service from starting.
		editor.putBoolean("key_showtime_on", true);
		editor.commit();
		// From Android 6.0, drawing over other apps needs the user's grant; without it only a
		// toast is shown. The service is started only when its static instance field shows none
		// running.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
			Toast.makeText(context, 
					context.getResources().getString(R.string.str_no_permission), 
					Toast.LENGTH_LONG).show();
		} else if (ShowTimeService.instance == null) {
			startService(new Intent(this, ShowTimeService.class));
			ShowTimeService.setEnabled(this, true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list_option, menu);
		return true;
	}

	public void onDestroy() {
		super.onDestroy();
		
		// Exceptions from ad teardown are swallowed so the activity's destruction completes.
		try{
			if (wanAds != null) {
				wanAds.destroy();
			}
		} catch (Exception e){
			
		}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the reset entry is handled; every selection is reported as consumed.
		if (item.getItemId() == R.id.listOptionReset) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.str_reset));
			builder.setPositiveButton(getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Toast.makeText(getBaseContext(), 
							getResources().getString(R.string.str_reset), 
							Toast.LENGTH_LONG).show();
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = pref.edit();
					// Reloads feature states from preferences, then writes the identity order
					// (key_order_itemN = N) and refills the shared lists in place so the adapter
					// shows the default order.
					loadCheckedStates();
					for (int i=0; i < ShowTimeDragAdapter.itemLabelIds.length; i++) {
						editor.putInt("key_order_item" + i, i);
						itemLabels.set(i, labels[i]);
						itemChecked.set(i, checked[i]);
					}
					editor.commit();
					adapter.notifyDataSetChanged();
				}
			});
			builder.setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		return true;
	}

	@Override
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();
		int screenLayout = config.screenLayout;
		// Report a large screen while opening so the menu also shows on xlarge screens
		if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			// The configuration object is changed in place, so the original size is put back right
			// after the menu opens.
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = screenLayout;
		} else {
			super.openOptionsMenu();
		}
	}
}
