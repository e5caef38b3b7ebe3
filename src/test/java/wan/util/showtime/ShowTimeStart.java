/*
 * Runs the app under Robolectric the way a user would. It launches the settings screen, opens the
 * reorder screen from the last settings entry, and taps the toggles of the rows named in a system
 * property. It then creates the service that was asked for and prints the bar's text. Its purpose
 * is to print that text, and it checks nothing.
 */
package wan.util.showtime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * Starts the app as a user would and prints the time bar's text: mvn -q test -Dtest=ShowTimeStart
 * (-Dshowtime.rows=0,2 taps those rows' switches on the reorder screen).
 */
@RunWith(RobolectricTestRunner.class)
public class ShowTimeStart {

	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launch intent resolves to the settings screen, which starts the bar if its saved
		// flag is on.
		ShowTimeConfigActivity config = Robolectric.buildActivity(ShowTimeConfigActivity.class, launch).setup().get();
		ShadowSettings.setCanDrawOverlays(true);
		ListView entries = config.getListView();
		// The last entry of the settings list starts the reorder screen, which is fetched as the
		// next started activity.
		entries.performItemClick(null, entries.getCount() - 1, 0);
		ShowTimeDragListActivity list = Robolectric.buildActivity(ShowTimeDragListActivity.class,
				shadowOf(config).getNextStartedActivity()).setup().get();
		// An unset property gives one empty string, which the check below skips.
		for (String row : System.getProperty("showtime.rows", "").split(",")) {
			if (!row.isEmpty()) {
				// With no row to reuse, getView inflates a fresh row bound to that position. Its
				// click writes the item's setting.
				list.adapter.getView(Integer.parseInt(row), null, entries).findViewById(R.id.ToggleButton01).performClick();
			}
		}
		// Robolectric only records a start request, so the service is created here by hand to
		// build the bar.
		Robolectric.buildService(ShowTimeService.class, shadowOf(app).getNextStartedService()).create();
		System.out.println(ShowTimeService.instance.bar.getText());
	}
}
