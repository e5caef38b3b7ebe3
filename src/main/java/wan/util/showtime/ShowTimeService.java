/*
 * Keeps a text bar in an overlay window at the top of the screen. The bar is rebuilt from the
 * saved item order and on settings. It refreshes on every minute tick, on every battery broadcast
 * and on every preference change. While the service exists, instance points to it, and the
 * settings screen uses that to decide whether to start it. setEnabled saves the on flag and brings
 * the settings checkbox and the home-screen widgets in line with it. update walks the rows, asks
 * itemText for each item that is on, and joins the pieces into lines.
 */
package wan.util.showtime;

import android.app.ActivityManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ShowTimeService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set in onCreate and cleared in onDestroy, so a non-null value means the bar is showing.
	 */
	static ShowTimeService instance;

	SharedPreferences prefs;
	ShowTimeTextView bar;
	/**
	 * An empty intent until a battery broadcast arrives, so the battery items read their default
	 * extras. Level 0 of scale 100 shows "0%".
	 */
	Intent battery = new Intent();
	long startTime;

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				battery = intent;
			}
			update();
		}
	};

	/** Saves whether the bar is on and brings the settings' checkbox and the widgets in step. */
	static void setEnabled(Context context, boolean on) {
		// The commit also fires the preference listener, so a running bar refreshes.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_showtime_on", on).commit();
		if (ShowTimeConfigActivity.showTimeOnPreference != null) {
			ShowTimeConfigActivity.showTimeOnPreference.setChecked(on);
		}
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// The widget's onUpdate is called directly with every placed widget, so all of them redraw
		// at once.
		new ShowTimeWidget1x1().onUpdate(context, manager,
				manager.getAppWidgetIds(new ComponentName(context, ShowTimeWidget1x1.class)));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		startTime = System.currentTimeMillis();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		bar = (ShowTimeTextView) LayoutInflater.from(this).inflate(R.layout.showtime_bar, null);
		// The window can be neither focused nor touched, so touches reach the apps below it.
		// Android 8 and later require the overlay window type.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_PHONE,
				LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP;
		((WindowManager) getSystemService(WINDOW_SERVICE)).addView(bar, params);
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// For the sticky battery broadcast, registerReceiver returns the last one sent, so the
		// battery items have values before the next change.
		Intent sticky = registerReceiver(receiver, filter);
		if (sticky != null) {
			battery = sticky;
		}
		prefs.registerOnSharedPreferenceChangeListener(this);
		// The first text is built at once, not on the next minute tick.
		update();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		update();
	}

	void update() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < ShowTimeDragAdapter.itemKeys.length; i++) {
			int item = ShowTimeDragAdapter.itemAt(prefs, i);
			String value = ShowTimeDragAdapter.isOn(prefs, item) ? itemText(item) : "";
			// Each non-empty value gets a trailing space. A line break gets none, and an empty
			// value adds nothing.
			text.append(value.isEmpty() || value.equals("\n") ? value : value + " ");
		}
		// One space between the items on a line.
		bar.setText(text.toString().replaceAll(" (\n|$)", "$1"));
	}

	String itemText(int item) {
		switch (item) {
		case 0:
			return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date());
		case 2:
			return new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
		case 4:
			// Integer math with the multiply first. Level 40 of scale 200 gives 4000 / 200 =
			// "20%".
			return battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100) + "%";
		case 5:
			// The extra is in tenths of a degree, so 253 shows "25.3°C".
			return battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f + "°C";
		case 6:
			int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			return plugged == BatteryManager.BATTERY_PLUGGED_AC ? "AC"
					: plugged == BatteryManager.BATTERY_PLUGGED_USB ? "USB" : "";
		case 8:
			NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			return network == null || !network.isConnected() ? ""
					: network.getType() == ConnectivityManager.TYPE_WIFI ? "Wi-Fi" : "Mobile";
		case 10:
			return prefs.getString("key_showtime_memo", "");
		case 12:
			// Time since the service was created, as hours:minutes. For example, 125 minutes shows
			// "2:05".
			long minutes = (System.currentTimeMillis() - startTime) / 60000;
			return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
		case 13:
			ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
			((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(memory);
			// Available memory in bytes, divided by 1048576 (2^20) and truncated to whole MB.
			return memory.availMem / 1048576 + "MB";
		case 14:
			return String.valueOf(((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING));
		default:
			// Items 1, 3, 7, 9 and 11 are the line breaks, and any other number falls here too.
			return "\n";
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Listeners are removed before the window, so no late update sets text on a bar that is
		// gone.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		unregisterReceiver(receiver);
		((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(bar);
		instance = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
