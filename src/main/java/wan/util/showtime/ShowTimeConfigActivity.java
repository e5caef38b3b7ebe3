/*
 * Settings screen for the time bar. It applies the saved language and theme, inflates the
 * preference list, and ties the on/off checkbox to starting or stopping ShowTimeService. Opening
 * the screen also starts the bar when it is saved as on but not running. The checkbox is kept in a
 * static field so that ShowTimeService.setEnabled can tick it from elsewhere.
 */
package wan.util.showtime;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

public class ShowTimeConfigActivity extends PreferenceActivity {

	/** The time bar's checkbox while this screen exists. */
	static CheckBoxPreference showTimeOnPreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Language and theme must be set before super.onCreate and the inflation below, or the
		// screen is built with the old ones.
		ShowTimeApplication.applyLanguage(this, Integer.parseInt(prefs.getString("config_language_type", "0")));
		setTheme(prefs.getString("key_showtime_theme", "0").equals("1") ? R.style.MyBlackTheme : R.style.MyWhiteTheme);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.showtime_config);
		showTimeOnPreference = (CheckBoxPreference) findPreference("key_showtime_on");
		showTimeOnPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if ((Boolean) newValue) {
					// Returning false from startBar keeps the checkbox unticked when the overlay
					// permission is missing.
					return startBar();
				}
				stopService(new Intent(getApplicationContext(), ShowTimeService.class));
				ShowTimeService.setEnabled(getApplicationContext(), false);
				return true;
			}
		});
		// A missing setting counts as on, so a first launch starts the bar.
		if (prefs.getBoolean("key_showtime_on", true) && ShowTimeService.instance == null) {
			startBar();
		}
	}

	boolean startBar() {
		// From Android 6 the overlay window needs the user's draw-over-apps permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
			Toast.makeText(this, getResources().getString(R.string.str_no_permission), Toast.LENGTH_LONG).show();
			return false;
		}
		if (ShowTimeService.instance == null) {
			startService(new Intent(this, ShowTimeService.class));
		}
		ShowTimeService.setEnabled(this, true);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing it stops setEnabled from ticking a checkbox whose screen is gone.
		showTimeOnPreference = null;
	}
}
