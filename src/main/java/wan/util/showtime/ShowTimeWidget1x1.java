/*
 * Home-screen widget that toggles the overlay display: tapping its icon broadcasts ACTION_CLICK
 * back to this provider, onReceive flips the "key_showtime_on" preference and starts or stops
 * ShowTimeService, then redraws every instance through onUpdate, which sets the on or off icon and
 * the click intent.
 */
package wan.util.showtime;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.RemoteViews;
import android.widget.Toast;

public class ShowTimeWidget1x1 extends AppWidgetProvider {
	/**
	 * Matched in onReceive; it must equal the action set on the click intent in onUpdate.
	 */
	String actionClick = "wan.util.showtime.ACTION_CLICK";

    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);

        if(intent.getAction().equals(actionClick)){
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        	SharedPreferences.Editor editor = prefs.edit();

        	// The display counts as on when the key is absent.
        	if (prefs.getBoolean("key_showtime_on", true)) {
        		editor.putBoolean("key_showtime_on", false);
        		// The service is stopped only when the shake, fullscreen, switch and app-list
        		// features are all off; otherwise it keeps running with only the display flag
        		// cleared.
        		if (!prefs.getBoolean("key_showtime_shake_on", false) && 
        			!prefs.getBoolean("key_showtime_fullscreen_on", false) && 
        			!prefs.getBoolean("key_showtime_switch_on", false) && 
        			!prefs.getBoolean("key_showtime_app_list_on", false)) {
					context.stopService(new Intent(context, ShowTimeService.class));
        		}
				// Keeps the settings screen's checkbox in step when that screen has set its static
				// preference.
				if (ShowTimeConfigActivity.showTimeOnPreference != null) {
					ShowTimeConfigActivity.showTimeOnPreference.setChecked(false);
				}
			} else {
				// Without overlay permission on Android 6.0 and later the flag stays off and only
				// a toast is shown; the commit and redraw below still run.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
					Toast.makeText(context, 
							context.getResources().getString(R.string.str_no_permission), 
							Toast.LENGTH_LONG).show();
				} else {
					if (ShowTimeService.instance == null) {
						context.startService(new Intent(context, ShowTimeService.class));
					}
					editor.putBoolean("key_showtime_on", true);
					if (ShowTimeConfigActivity.showTimeOnPreference != null) {
						ShowTimeConfigActivity.showTimeOnPreference.setChecked(true);
					}
				}
        	}

			editor.commit();

    		ComponentName thisWidget = new ComponentName(context, ShowTimeWidget1x1.class);
    		  
    		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    	    int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
      		// Redraws all placed instances of this widget, not just the tapped one.
      		onUpdate(context, appWidgetManager, allWidgetIds);
        }
        
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	int count = appWidgetIds.length;
    	
   	    // One RemoteViews is built and reused for every widget id.
   	    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.showtime_widget1x1);  
   	    Intent clickIntent = new Intent(context, ShowTimeWidget1x1.class);  
   	    clickIntent.setAction(actionClick);  
   	    // Request code 0 with FLAG_UPDATE_CURRENT reuses a single broadcast PendingIntent for all
   	    // instances.
   	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);  
   	    views.setOnClickPendingIntent(R.id.icon, pendingIntent);  
    	
    	for (int i = 0; i < count; i++) {
    		int widgetId = appWidgetIds[i];

    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    		// The icon reflects the current flag, defaulting to on as onReceive does.
    		views.setImageViewResource(R.id.icon, prefs.getBoolean("key_showtime_on", true) ? R.drawable.icon_on : R.drawable.icon_off);
    		
    		appWidgetManager.updateAppWidget(widgetId, views);
        }
    }
}
