/*
 * Runs audio.getLyrics off the UI thread and sends any failure back as a progress update, because
 * the error must be shown on the UI thread. The spinner appears as soon as the task is
 * constructed, so construction belongs on the UI thread. onPostExecute always dismisses the
 * spinner and closes the VK database, and shows the text only when some came back.
 */
package saving.vk.kontakto;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * Fetches a track's lyrics by lyrics id (audio.getLyrics) and shows them in a dialog.
 */
public class getMusicText extends AsyncTask<String, VKException, String> {
    private Context context;
    private ProgressDialog progressDialog;
    private VK VK;

    public getMusicText(Context _context) {
        context = _context;
        VK = new VK(context);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Получаю текст...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(VKException... error) {
        // Shows the error first, then may show an interstitial.
        VK.error(error[0]);
        new goAds(context);
    }

    @Override
    protected String doInBackground(String... lyricsId) {
        List<NameValuePair> post = new ArrayList<>();
        post.add(new BasicNameValuePair("lyrics_id", lyricsId[0]));
        try {
            return VK.api("audio.getLyrics", post).getJSONObject("response").getString("text");
        } catch (JSONException e) {
            publishProgress(new VKException(4).setErrorText("Текст не найден"));
        } catch (VKException e) {
            publishProgress(e);
        }
        // null tells onPostExecute to show no dialog.
        return null;
    }

    @Override
    protected void onPostExecute(String text) {
        progressDialog.dismiss();
        VK.closeDB();
        if (text == null) return;
        new AlertDialog.Builder(context).setTitle("Текст песни").setMessage(text).setPositiveButton("Закрыть", null).create().show();
    }
}
