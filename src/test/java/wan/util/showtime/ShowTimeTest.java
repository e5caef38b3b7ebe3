/*
 * Robolectric tests for the settings screen, the reorder list, the overlay bar and the widget. The
 * bar, screens and widgets are created fresh in each test and share the default preferences. Drags
 * are replayed as down, move and up touches at the middle of rows, and the bar's text is compared
 * after each change. Static fields on the service and the settings screen survive between tests,
 * so they are cleared after each one. The overlay permission is granted before each test, and
 * tests that need it refused turn it off themselves.
 */
package wan.util.showtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowTimeTest {

	Context app = RuntimeEnvironment.getApplication();
	ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	/**
	 * Today's date in the bar's format, for the expected text.
	 */
	String date = new SimpleDateFormat("yyyy/MM/dd").format(new Date());

	@Before
	public void grant() {
		ShadowSettings.setCanDrawOverlays(true);
	}

	@After
	public void reset() {
		// Statics outlive one test's objects, so a stale instance would stop later tests from
		// starting the bar.
		ShowTimeService.instance = null;
		ShowTimeConfigActivity.showTimeOnPreference = null;
	}

	ShowTimeDragListActivity list() {
		return Robolectric.buildActivity(ShowTimeDragListActivity.class).setup().get();
	}

	ShowTimeConfigActivity config() {
		return Robolectric.buildActivity(ShowTimeConfigActivity.class).setup().get();
	}

	ShowTimeTextView bar() {
		// The service is created directly, so its bar and preference listener exist from here on.
		return Robolectric.buildService(ShowTimeService.class).create().get().bar;
	}

	void toggle(ShowTimeDragListActivity activity, int row) {
		activity.getListView().getChildAt(row).findViewById(R.id.ToggleButton01).performClick();
	}

	/** Touches the list at x, in the middle of the row. */
	void touch(ShowTimeDragListActivity activity, int action, int row, int x) {
		View view = activity.getListView().getChildAt(row);
		// A MotionEvent at (x, middle of the row). x 5 lands on the grip, and x 200 lands beside
		// it.
		activity.getListView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, view.getTop() + view.getHeight() / 2, 0));
	}

	/** Drags by the grip at x 5, or beside it at x 200. */
	void drag(ShowTimeDragListActivity activity, int from, int to, int x) {
		touch(activity, MotionEvent.ACTION_DOWN, from, x);
		touch(activity, MotionEvent.ACTION_MOVE, to, x);
		touch(activity, MotionEvent.ACTION_UP, to, x);
	}

	int icon(int widget) {
		// The resource the widget's image was made from, used to tell icon_on from icon_off.
		return shadowOf(((ImageView) widgets.getViewFor(widget)).getDrawable()).getCreatedFromResId();
	}

	void assertNoPermission() {
		assertEquals(app.getString(R.string.str_no_permission), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void toggleAndDragAreSavedAndFollowedByBar() {
		// The bar is created first, so its listener sees every toggle and drag below.
		ShowTimeTextView bar = bar();
		ShowTimeDragListActivity activity = list();
		toggle(activity, 0);
		// Rows 0 and 1 are date and line break 1, so the bar reads the date then a newline.
		toggle(activity, 1);
		assertEquals(date + "\n", bar.getText().toString());
		// Moving row 1 to row 0 makes the order [1,0,2,...], so row 1 now holds item 0.
		drag(activity, 1, 0, 5);
		assertEquals(0, prefs.getInt("key_order_item1", -1));
		assertEquals("\n" + date, bar.getText().toString());
		// A press beside the grip moves nothing and leaves the toggle.
		drag(activity, 2, 4, 200);
		assertEquals(2, prefs.getInt("key_order_item2", -1));
		// The press went to the list, not to the toggle, so row 2 stays off.
		assertFalse(activity.itemChecked.get(2));
		// A new screen reads the saved order and states, so row 0 is now line break 1, and it is
		// on.
		activity = list();
		assertEquals("Line break 1", activity.itemLabels.get(0));
		assertTrue(activity.itemChecked.get(0));
	}

	@Test
	public void dotOpensMenuWhoseResetAsks() {
		ShowTimeDragListActivity activity = list();
		// Opening the dot's menu adds one window.
		int windows = WindowManagerGlobal.getInstance().getViewRootNames().length;
		activity.dotImage.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(windows + 1, WindowManagerGlobal.getInstance().getViewRootNames().length);
		// Order [1,2,0,...], so row 2 holds item 0.
		drag(activity, 0, 2, 5);
		for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
			assertEquals(0, prefs.getInt("key_order_item2", -1));
			shadowOf(activity).clickMenuItem(R.id.listOptionReset);
			// The first pass declines the reset and the order stays. The second accepts it and
			// restores the default order.
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			ShadowLooper.idleMainLooper();
		}
		assertEquals(2, prefs.getInt("key_order_item2", -1));
		assertEquals("Date", activity.itemLabels.get(0));
		// The order saved after a reset starts from the default one.
		drag(activity, 1, 0, 5);
		assertEquals(0, prefs.getInt("key_order_item1", -1));
	}

	@Test
	public void reorderScreenTurnsBarOnWithPermissionOnly() {
		// Without the permission the reorder screen only shows a toast and starts nothing. Once
		// the permission is granted it starts the bar and saves it as on.
		ShadowSettings.setCanDrawOverlays(false);
		list();
		assertNoPermission();
		assertNull(shadow.getNextStartedService());
		ShadowSettings.setCanDrawOverlays(true);
		list();
		assertNotNull(shadow.getNextStartedService());
		assertTrue(prefs.getBoolean("key_showtime_on", false));
	}

	@Test
	public void barShowsItemsThatAreOnInSavedOrder() {
		// Rows 0 and 10 swap, so memo comes first and the date comes last. Temperature "0" is off,
		// and the other items are off by default.
		prefs.edit().putInt("key_order_item0", 10).putInt("key_order_item10", 0).putBoolean("key_showtime_memo_on", true)
				.putString("key_showtime_memo", "memo").putString("key_showtime_date_on", "1")
				.putBoolean("key_showtime_show_battery", true).putString("key_showtime_temperature_on", "0").commit();
		// A sticky broadcast is returned when the service registers, so the battery reads 40 of
		// 200, which is 20%.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
				.putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_TEMPERATURE, 253));
		// Rows 0, 4 and 10 give memo, battery and date, and the single spaces come from update.
		assertEquals("memo 20% " + date, bar().getText().toString());
	}

	@Test
	public void barTextIsOutlined() {
		ShowTimeTextView text = bar();
		assertTrue(text.getTextStroke());
		assertEquals(0xFF000000, text.getTextStrokeColor());
		assertEquals(3.5f, text.getTextStrokeWidth(), 0);
		// Drawing on a small bitmap checks that the outlined text draws without throwing.
		text.draw(new Canvas(Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void settingsScreenSavesAndOpensReorderScreen() {
		assertEquals(ShowTimeConfigActivity.class.getName(),
				app.getPackageManager().getLaunchIntentForPackage("wan.util.showtime").getComponent().getClassName());
		ShowTimeConfigActivity config = config();
		((ListPreference) config.findPreference("key_showtime_theme")).setValue("1");
		((ListPreference) config.findPreference("config_language_type")).setValue("2");
		prefs.edit().putBoolean("key_showtime_memo_on", true).putString("key_showtime_memo", "memo").commit();
		// Entry 4 of the settings list opens the reorder screen, which is then built from the
		// recorded intent.
		config.getListView().performItemClick(null, 4, 0);
		Intent reorder = shadowOf(config).getNextStartedActivity();
		ShowTimeDragListActivity activity = Robolectric.buildActivity(ShowTimeDragListActivity.class, reorder).setup().get();
		assertEquals(R.style.MyBlackTheme, activity.getThemeResId());
		// Theme "1" gives the black theme, and language "2" gives the Japanese labels.
		assertEquals("日付", activity.itemLabels.get(0));
		// Only the memo is on, so the bar holds its text alone.
		assertEquals("memo", bar().getText().toString());
	}

	@Test
	public void checkboxStartsAndStopsBarAndWidgets() {
		ListView entries = config().getListView();
		int widget = widgets.createWidget(ShowTimeWidget1x1.class, R.layout.showtime_widget1x1);
		// The settings screen auto-started the bar, because the flag was unset and so counted as
		// on.
		assertNotNull(shadow.getNextStartedService());
		// Entry 0 is the on checkbox. Unticking it stops the service and turns the widget's icon
		// off.
		entries.performItemClick(null, 0, 0);
		assertNotNull(shadow.getNextStoppedService());
		assertEquals(R.drawable.icon_off, icon(widget));
		ShadowSettings.setCanDrawOverlays(false);
		// Ticking without the permission gives a toast, and the checkbox stays unticked.
		entries.performItemClick(null, 0, 0);
		assertNoPermission();
		assertFalse(ShowTimeConfigActivity.showTimeOnPreference.isChecked());
		ShadowSettings.setCanDrawOverlays(true);
		entries.performItemClick(null, 0, 0);
		assertNotNull(shadow.getNextStartedService());
		// With the permission the bar starts again and the widget shows icon_on.
		assertEquals(R.drawable.icon_on, icon(widget));
	}

	@Test
	public void widgetTapTurnsBarOffAndOn() {
		bar();
		config();
		int[] ids = widgets.createWidgets(ShowTimeWidget1x1.class, R.layout.showtime_widget1x1, 2);
		// Off, then on without the permission, then on.
		for (int i = 0; i < 3; i++) {
			ShadowSettings.setCanDrawOverlays(i != 1);
			widgets.getViewFor(ids[0]).performClick();
			ShadowLooper.idleMainLooper();
			// Robolectric only records starts and stops, so instance is cleared to make the next
			// tap find the bar stopped.
			ShowTimeService.instance = null;
			assertEquals(i == 2, ShowTimeConfigActivity.showTimeOnPreference.isChecked());
			// The tap on the first widget also redraws the second, through setEnabled.
			assertEquals(i == 2 ? R.drawable.icon_on : R.drawable.icon_off, icon(ids[1]));
		}
		assertNotNull(shadow.getNextStoppedService());
		assertNotNull(shadow.getNextStartedService());
		assertNoPermission();
	}
}
