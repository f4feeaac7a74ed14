/*
 * Its background step does nothing, so the only effect is a later MyActivity.goAds call on the UI
 * thread; any other context is ignored.
 */
package saving.vk.kontakto;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Run when the banner fails to load: asks the main screen for new ads.
 */
public class getnewapp extends AsyncTask<Void, Void, Void> {
    private Context context;

    public getnewapp(Context _context) {
        context = _context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (context instanceof MyActivity) ((MyActivity) context).goAds();
    }
}
