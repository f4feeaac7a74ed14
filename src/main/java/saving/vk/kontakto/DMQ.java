/*
 * Downloads audio files one at a time as a started Service. Each start intent carries either a
 * "url" or an "owner_id" and "id" pair, which is resolved to a url through audio.getById. Intents
 * that arrive while a download runs wait in items, and each task's onPostExecute starts the next
 * one. The service and its inner task share the downloading flag, the task reference, the queue
 * and one notification id. The notification shows progress and queue length and has a cancel
 * action that broadcasts to NButton.
 */
package saving.vk.kontakto;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class DMQ extends Service {

    /**
     * Read and written only in onStartCommand, onPreExecute and onPostExecute, which all run on
     * the main thread, so no locking is used.
     */
    private Boolean downloading=false;
    private NotificationManager nm;
    private Context context;
    // requests that arrived while a download was running
    private ArrayList<Intent> items=new ArrayList<Intent>();
    private VK VK;
    /**
     * Set in onPreExecute to the running task so that onDestroy can cancel it.
     */
    private DownloadMp3 task;

    @Override
    public void onCreate() {
        context=this;
        VK=new VK(context);
        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        // execute runs onPreExecute at once on this thread, so downloading is already true when the
        // next onStartCommand arrives.
        if(!downloading){
            // After the system restarts a sticky service it delivers a null intent, and an idle
            // service ignores it here.
            if(intent!=null)new DownloadMp3().execute(intent);
        }else items.add(intent);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through startService intents.
        return null;
    }

    @Override
    public void onDestroy() {
        // NButton stops the service: the running download stops and the queue is dropped.
        items.clear();
        if(task!=null) task.cancel(true);
        nm.cancel(666);
        VK.closeDB();
    }

    /**
     * Produces {title, file path, audio id} on success, or null when the url lookup or the
     * transfer fails.
     */
    class DownloadMp3 extends AsyncTask <Intent, Integer, String[]> {
        private NotificationCompat.Builder mBuilder;

        @Override
        protected void onPreExecute() {
            downloading=true;
            task=this;
            Intent notificationIntent = new Intent(context, MyActivity.class);
            // Tapping the notification opens MyActivity.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder = new NotificationCompat.Builder(context)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("Загрузка музыки")
                    .setContentText("Подготовка...");
            Intent deleteIntent =new Intent(context,NButton.class);
            PendingIntent pendingIntentCancel = PendingIntent.getBroadcast (context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setProgress(0,0,true).addAction(android.R.drawable.ic_menu_close_clear_cancel, "Отменить загрузку",pendingIntentCancel);
            // Progress updates and the cancel in onPostExecute and onCancelled all use id 666, so they replace and
            // remove the same notification.
            nm.notify(666, mBuilder.build());
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The cast to float keeps the division from being truncated to 0. For example, 512000
            // of 2048000 bytes gives 25.
            // Without a content length (-1) the bar only shows that the download goes on.
            int percent=values[1]>0?(int)((float) values[0]/values[1]*100):0;
            mBuilder.setContentText("Загруженно "+percent+"%"+(items.size()!=0?" | В очереди "+VK.plural(items.size(),new String[]{"песня","песни","песен"}):"")).setProgress(100, percent, values[1]<=0);
            nm.notify(666, mBuilder.build());
        }

        @Override
        protected void onCancelled() {
            // Runs after the progress updates that were queued before the cancel, which posted 666 again.
            nm.cancel(666);
        }

        @Override
        protected String[] doInBackground(Intent... params) {
            Intent intent=params[0];
            String toURL=null;
            String title=intent.getStringExtra("title");
            if(!intent.hasExtra("url")){
                List<NameValuePair> post = new ArrayList<NameValuePair>();
                // The audios parameter is owner and audio id joined by an underscore, for example
                // "5_42".
                post.add(new BasicNameValuePair("audios", intent.getStringExtra("owner_id")+"_"+intent.getStringExtra("id")));
                try {
                    toURL=VK.api("audio.getById", post).getJSONArray("response").getJSONObject(0).getString("url");
                }catch (JSONException e){
                    return null;
                }catch (VKException e){
                    return null;
                }
            }else toURL=intent.getStringExtra("url");
            HttpURLConnection urlConnection = null;
            FileOutputStream fos = null;
            InputStream inputStream = null;
            try {
                URL url = new URL(toURL);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                String fileName;
                try {
                    fileName = URLEncoder.encode(VK.toTranslit(title),"utf-8")+".mp3";
                } catch (Exception e) {
                    fileName=toURL.replace("http://","");
                }
                // The folder comes from the "dir" preference, defaulting to the external storage
                // root.
                String path=context.getSharedPreferences("app",Context.MODE_PRIVATE).getString("dir",Environment.getExternalStorageDirectory().getAbsolutePath());
                String filePath=path+"/"+fileName;

                fos = new FileOutputStream(filePath);
                inputStream = urlConnection.getInputStream();

                // getContentLength gives -1 when the server sends no length; onProgressUpdate uses
                // this to switch the bar to indeterminate.
                int totalSize = urlConnection.getContentLength();
                int downloadedSize = 0;

                byte[] buffer = new byte[1024];
                int bufferLength = 0;

                // isCancelled is checked before each 1024-byte read, so cancel(true) stops the
                // loop between chunks. A cancelled task still returns here, but AsyncTask then
                // runs onCancelled instead of onPostExecute, so the result is not used.
                while (!isCancelled() && (bufferLength = inputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, bufferLength);
                    downloadedSize += bufferLength;
                    publishProgress(downloadedSize,totalSize);
                }
                fos.close();
                inputStream.close();
                return new String[]{title,filePath,intent.getStringExtra("id")};
            }
            catch (Exception e) {}
            finally {
                // Runs on every path, so the streams are closed and the connection is released
                // even when the transfer throws.
                try { if (fos != null) fos.close(); if (inputStream != null) inputStream.close(); } catch (IOException ignore) {}
                if (urlConnection != null) urlConnection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            nm.cancel(666);
            // downloading is cleared before the next queued item starts, so that item's onPreExecute
            // sets it again. The queue head is removed after it is handed to execute.
            downloading=false;
            if(items.size()>0){
                new DownloadMp3().execute(items.get(0));
                items.remove(0);
            }
            // A null result comes from either the lookup or the transfer.
            if (result == null) {
                Toast.makeText(context, "Вконтакте временно недоступен", Toast.LENGTH_LONG).show();
                new goAds(context);
            }else{
                VK.goNotification(result[0],result[1]);
                VK.setDir(result[1],result[2]);
            }

        }
    }

}
