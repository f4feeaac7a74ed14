/*
 * The constructor does all the work; contexts other than MyActivity do nothing.
 */
package saving.vk.kontakto;

import android.content.Context;

/**
 * Called after user actions: shows the main screen's interstitial when one has loaded.
 */
public class goAds {
    public goAds(Context context) {
        if (context instanceof MyActivity) ((MyActivity) context).displayInterstitial();
    }
}
