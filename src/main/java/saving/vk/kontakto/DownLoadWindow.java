/*
 * Downloads one url into the folder from the "dir" preference on a background thread while a
 * non-cancelable horizontal progress dialog shows the percentage. On success it shows a toast,
 * calls VK.goNotification and records the path and id through VK.setDir. On failure it keeps the
 * exception for the toast and deletes the partly written file. It ends by calling goAds and
 * VK.closeDB in either case.
 */
package saving.vk.kontakto;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class DownLoadWindow extends AsyncTask<String, Integer, Boolean> {

    private ProgressDialog progressDialog;
    private String title;
    private String id;
    private VK VK;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs only after
     * doInBackground has returned.
     */
    private Exception m_error = null;
    private Context context;
    private String filePath=null;

    /**
     * The dialog is built from _context, so this needs a context that can show windows. The title
     * is used both in the dialog text and for the file name.
     */
    public DownLoadWindow(Context _context, String _title,String _id){
        progressDialog = new ProgressDialog(_context);
        title=_title;
        id=_id;
        context=_context;
        VK=new VK(context);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setMessage("Загрузка: "+title);
        // The back key cannot dismiss the dialog; it stays until onPostExecute.
        progressDialog.setCancelable(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        HttpURLConnection urlConnection = null;
        FileOutputStream fos = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(params[0]);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            String fileName;
            try {
                fileName = URLEncoder.encode(VK.toTranslit(title),"utf-8")+".mp3";
            } catch (Exception e) {
                fileName=params[0].replace("http://","");
            }
            String path=context.getSharedPreferences("app",Context.MODE_PRIVATE).getString("dir",Environment.getExternalStorageDirectory().getAbsolutePath());
            // filePath is set just before the file is opened. It stays null if an earlier step
            // fails, and onPostExecute checks for that.
            filePath=path+"/"+fileName;
            fos = new FileOutputStream(filePath);
            inputStream = urlConnection.getInputStream();

            int totalSize = urlConnection.getContentLength();
            int downloadedSize = 0;

            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            // There is no cancel check, so the loop runs until read returns -1 at the end of the
            // stream.
            while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                fos.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
                publishProgress(downloadedSize,totalSize);
            }
            fos.close();
            inputStream.close();
            // Returning here skips the file deletion below; the finally block still runs.
            return true;
        }
        catch (Exception error) {m_error = error;}
        finally {
            try { if (fos != null) fos.close(); if (inputStream != null) inputStream.close(); } catch (IOException ignore) {}
            if (urlConnection != null) urlConnection.disconnect();
        }
        // A download cut off partway leaves no part of the file.
        if (filePath != null) new File(filePath).delete();
        return false;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // The progress scale is 0 to 100 via setMax. For example, 300 of 1200 bytes gives 25.
        // Without a content length (-1) the bar only shows that the download goes on.
        progressDialog.setIndeterminate(values[1] <= 0);
        progressDialog.setProgress((int)((float) values[0]/values[1]*100));
    }

    @Override
    protected void onPostExecute(Boolean res) {
        progressDialog.dismiss();
        // The failure message appends the exception's toString.
        Toast.makeText(context, res ? "Файл загружен" : "Недостаточно памяти на устройстве. (" + m_error + ")", Toast.LENGTH_LONG).show();
        // Both conditions hold only when doInBackground returned true, since filePath is set
        // before the transfer starts.
        if(res && filePath!=null){
            VK.goNotification(title,filePath);
            VK.setDir(filePath,id);
        }
        new goAds(context);
        VK.closeDB();
    }
}
