/*
 * Starts an audio download by one of the routes picked by the "downloader" preference. The
 * two-argument constructor first resolves an audio key through audio.getById in getUrl, whose
 * onPostExecute routes the url, an "artist - title" name and the id. The four-argument constructor
 * routes values it is given directly. Route 0 queues the file with the system DownloadManager,
 * records the path through VK.setDir and registers a receiver that posts VK.goNotification when
 * that download succeeds.
 */
package saving.vk.kontakto;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DownLoad{

    private Context context;
    private String id;
    private VK VK;
    private DownloadManager mgr;
    private SQLiteDatabase db;
    // 0: system DownloadManager, 1: DMQ service, 3: DownLoadWindow, other: open the url in a viewer
    private Integer type;

    /**
     * getUrl starts at once and shows a dialog in onPreExecute, so this must be called on the UI
     * thread. _id is sent unchanged as the audios parameter.
     */
    public DownLoad(Context _context, String _id){
        context=_context;
        mgr=(DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        id=_id;
        db=new Sql(context).getWritableDatabase();
        type=context.getSharedPreferences("app",Context.MODE_PRIVATE).getInt("downloader",0);
        VK=new VK(context);
        new getUrl().execute(id);
    }

    public DownLoad(Context _context, String title, String url, String audioID){
        context=_context;
        mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        type=context.getSharedPreferences("app",Context.MODE_PRIVATE).getInt("downloader",0);
        VK=new VK(context);
        db=new Sql(context).getWritableDatabase();
        if(type==0){
            toDownload(title,url,audioID);
        }else if(type==1){
            // Because the intent already has "url", DMQ skips its own audio.getById lookup.
            context.startService(new Intent(context, DMQ.class).putExtra("url",url).putExtra("id",audioID).putExtra("title",title));
        }else if(type==3){
            new DownLoadWindow(context,title,audioID).execute(url);
        }else context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void toDownload(String title, String url, String audioID){
        Toast.makeText(context, "Добавлено в загрузку", Toast.LENGTH_LONG).show();
        // Removing the storage root prefix makes the folder relative to it, e.g.
        // "/storage/emulated/0/Music" becomes "/Music"; the destination below puts it back under
        // that root.
        String path=context.getSharedPreferences("app",Context.MODE_PRIVATE).getString("dir",Environment.getExternalStorageDirectory().getAbsolutePath()).replace(Environment.getExternalStorageDirectory().getAbsolutePath(),"");
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setDescription("Загрузка музыки");
        request.setDestinationUri(Uri.parse(path+"/"));
        String fileName;
        try {
            fileName = URLEncoder.encode(VK.toTranslit(title),"utf-8")+".mp3";
        } catch (Exception e) {
            fileName=url.replace("http://","");
        }
        // Root plus relative folder plus file name. For example, root "/storage/emulated/0", path
        // "/Music" and "abc.mp3" give "/storage/emulated/0/Music/abc.mp3".
        final String filePath=Environment.getExternalStorageDirectory().getAbsolutePath()+path+"/"+fileName;
        request.setDestinationUri(Uri.fromFile(new File(filePath)));
        // The returned id is used to match the completion broadcast and to query this download's
        // status.
        final long idDownLoad= mgr.enqueue(request);
        // The path is recorded when the download is queued, before it finishes.
        VK.setDir(filePath, audioID);
        try{
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)){

                        // This download's own broadcast is the last one that it needs.
                        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0) == idDownLoad) DownLoad.this.context.unregisterReceiver(this);
                        // The status is queried by this download's id on every completion
                        // broadcast. A notification is posted only for STATUS_SUCCESSFUL, so a
                        // failed download gets none.
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(idDownLoad);
                        Cursor c = mgr.query(query);
                        if (c.moveToFirst()){
                            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)){
                                VK.goNotification(title, filePath);
                            }
                        }
                        c.close();
                    }
                }
            };
            context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }catch (Exception e){
            VK.setDir(filePath, audioID);
        }
    }

    /**
     * Returns {url, "artist - title", id as a string}, or null after the error has been published.
     */
    class getUrl extends AsyncTask<String, VKException, String[]> {

        private ProgressDialog progressDialog;
        private VK _VK;

        @Override
        protected void onPreExecute() {
            _VK=new VK(context);
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Проверка антивирусом...");
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(VKException... p) {
            _VK.error(p[0]);
        }

        @Override
        protected String[] doInBackground(final String... param) {

            List<NameValuePair> post = new ArrayList<NameValuePair>();

            post.add(new BasicNameValuePair("audios", param[0]));
            try {
                JSONObject audio=_VK.api("audio.getById", post).getJSONArray("response").getJSONObject(0);
                return new String[]{audio.getString("url"), audio.getString("artist")+" - "+audio.getString("title"), audio.getInt("id")+""};
            }
            catch (VKException e) {
                publishProgress(e);
            }catch (JSONException e) {
                publishProgress(new VKException(4).setErrorText("Аудиозаписи не существует"));
            }
            catch (Exception e) {
                publishProgress(new VKException(4).setErrorText("Найден вирус, загрузка запрещена"));
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // The error was already shown, because progress updates published before the return
            // reach the UI thread ahead of onPostExecute.
            if (result == null) {
                _VK.closeDB();
            }else{
                switch (type){
                    case 0:
                        toDownload(result[1],result[0],result[2]);
                        break;
                    case 1:
                        context.startService(new Intent(context, DMQ.class).putExtra("url", result[0]).putExtra("id",result[2]).putExtra("title", result[1]));
                        break;
                    case 3:
                        new DownLoadWindow(context,result[1],result[2]).execute(result[0]);
                        break;
                    default:
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result[0])));
                        // The viewer route gives no local file, so "none" is recorded as the path.
                        _VK.setDir("none", result[2]);
                        break;
                }
                _VK.closeDB();
            }

        }
    }
}
