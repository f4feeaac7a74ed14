/*
 * Sends audio.edit in the background with the four execute arguments in fixed order and reports
 * errors through progress updates on the UI thread. When it finishes, it always closes the
 * database and may show an interstitial. A confirmation toast appears only on success.
 */
package saving.vk.kontakto;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Saves a track's new artist and title (audio.edit); execute(owner_id, id, artist, title).
 */
public class goEdit extends AsyncTask<String, VKException, Boolean> {
    private Context context;
    private VK VK;

    public goEdit(Context _context) {
        context = _context;
        VK = new VK(context);
    }

    @Override
    protected void onProgressUpdate(VKException... error) {
        VK.error(error[0]);
    }

    @Override
    protected Boolean doInBackground(String... param) {
        List<NameValuePair> post = new ArrayList<>();
        // Argument order matters: 0 is owner_id, 1 the audio id, 2 the artist, 3 the title. Fewer
        // than four arguments throw.
        post.add(new BasicNameValuePair("owner_id", param[0]));
        post.add(new BasicNameValuePair("audio_id", param[1]));
        post.add(new BasicNameValuePair("artist", param[2]));
        post.add(new BasicNameValuePair("title", param[3]));
        try {
            VK.api("audio.edit", post);
            return true;
        } catch (VKException e) {
            publishProgress(e);
        }
        // false skips the toast, since the error was already shown.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean res) {
        VK.closeDB();
        new goAds(context);
        if (res) Toast.makeText(context, "Сохранено. Обновите информацию", Toast.LENGTH_LONG).show();
    }
}
