/*
 * Switches the app's strings to a chosen language by overwriting the locale of the current
 * resource configuration and applying it. Any number other than 1 or 2 falls back to the device's
 * own locale.
 */
package wan.util.showtime;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class ShowTimeApplication extends Application {

	/** 0 the device's language, 1 English, 2 Japanese. */
	public static void applyLanguage(Context context, int language) {
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		if (language == 1) {
			config.locale = Locale.ENGLISH;
		} else if (language == 2) {
			config.locale = Locale.JAPANESE;
		} else {
			// Resources.getSystem is not changed by the update below, so it still holds the
			// device's locale.
			config.locale = Resources.getSystem().getConfiguration().locale;
		}
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
