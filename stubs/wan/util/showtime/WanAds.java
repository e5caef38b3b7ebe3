/*
 * The constructor and destroy do nothing, so no banner is ever built.
 */
package wan.util.showtime;

import android.app.Activity;

/**
 * Stand-in for the ad banner: no ad network is reached here, so it shows no ad.
 */
public class WanAds {

	public WanAds(Activity activity) {
	}

	public void destroy() {
	}
}
