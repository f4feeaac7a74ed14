/*
 * Runs a VK audio add or delete request on a background thread while a spinner dialog, shown from
 * the constructor, covers the screen. The Boolean passed to execute picks the API method, and a
 * delete also calls VK.deleteAudio with the same id. Errors travel through publishProgress to the
 * UI thread for VK.error, and onPostExecute dismisses the dialog, calls VK.closeDB and shows a
 * result toast.
 */
package saving.vk.kontakto;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class Add_and_delete extends AsyncTask<Boolean, VKException, Boolean> {

    private VK VK;
    private ProgressDialog progressDialog;
    private String audio_id;
    private String owner_id;
    private Context context;

    /**
     * The dialog is shown here, not in onPreExecute, so the task must be built on the UI thread.
     * Only onPostExecute dismisses it, so execute has to follow.
     */
    public Add_and_delete(Context _context, String _audio_id, String _owner_id){
        VK=new VK(_context);
        context=_context;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Выполняю...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        audio_id=_audio_id;
        owner_id=_owner_id;
    }

    @Override
    protected void onProgressUpdate(VKException... p) {
        // Each publishProgress call in doInBackground passes exactly one exception, so only p[0]
        // is read.
        VK.error(p[0]);
        new goAds(context);
    }
    @Override
    protected Boolean doInBackground(final Boolean... param) {

        List<NameValuePair> post = new ArrayList<NameValuePair>();
        try {
            post.add(new BasicNameValuePair("audio_id", audio_id));
            post.add(new BasicNameValuePair("owner_id", owner_id));
            // true deletes the audio, false adds it
            VK.api(param[0]?"audio.delete":"audio.add", post).getInt("response");
            // The local removal happens only after the API call returned a response without
            // throwing.
            if(param[0])VK.deleteAudio(audio_id);
            return true;
        }catch (JSONException e) {
            // A reply without an integer "response" throws JSONException, which is reported as a
            // VKException with code 4 and a fixed text.
            publishProgress(new VKException(4).setErrorText("Вы в черном списке"));
        }catch (VKException e) {
            publishProgress(e);
        }
        // Reached only through one of the catches, after the error has been published.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean res) {
        progressDialog.dismiss();
        VK.closeDB();
        Toast.makeText(context, res ? "Выполнено. Обновите информацию":"Ошибка доступа", Toast.LENGTH_LONG).show();
    }
}
