/*
 * Resolves one track's stream address in the background with audio.getById and hands it, through
 * ACTION_VIEW with audio/mp3, to whichever app handles that type. Failures go to VK.error on the
 * UI thread. onPostExecute always closes the database and may show an interstitial.
 */
package saving.vk.kontakto;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * Looks a track up by "owner_id_id" (audio.getById) and opens its url in the user's player.
 */
public class standartPlayer extends AsyncTask<String, VKException, String> {
    private Context context;
    private VK VK;

    public standartPlayer(Context _context) {
        context = _context;
        VK = new VK(context);
    }

    @Override
    protected void onProgressUpdate(VKException... error) {
        VK.error(error[0]);
    }

    @Override
    protected String doInBackground(String... audio) {
        List<NameValuePair> post = new ArrayList<>();
        // For example "1_101" asks for track 101 of owner 1.
        post.add(new BasicNameValuePair("audios", audio[0]));
        try {
            return VK.api("audio.getById", post).getJSONArray("response").getJSONObject(0).getString("url");
        } catch (JSONException e) {
            publishProgress(new VKException(4).setErrorText("Аудиозаписи не существует"));
        } catch (VKException e) {
            publishProgress(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String url) {
        VK.closeDB();
        // null means the error was already shown, so no player is started.
        if (url != null) context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "audio/mp3"));
        new goAds(context);
    }
}
