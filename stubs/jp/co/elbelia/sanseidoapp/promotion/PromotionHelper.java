package jp.co.elbelia.sanseidoapp.promotion;

import android.app.Activity;

/**
 * Stand-in for the ad banner service (not rebuilt here): MainActivity asks it for its banner, and
 * it shows nothing.
 */
public class PromotionHelper {

    public void loadPromotion(Activity activity, int position, String url) {
    }
}
