/*
 * Loads a list of audio tracks in the background and shows it in a ListView, with a menu of
 * actions for each item and a live text filter. The constructor opens the database and shows the
 * progress bar. doInBackground picks a source from an integer type code: remote calls through
 * VK.api, the local audios table, or both, each yielding string maps. Failures go through
 * publishProgress to onProgressUpdate and make the result null. onPostExecute then closes both
 * databases, binds a SetView adapter and installs the click and filter handlers, so each instance
 * serves exactly one load.
 */
package saving.vk.kontakto;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameters are the owner id, the type code, a flag and an optional extra id. Each progress value
 * is a {code, exception} pair, where code 0 means an error.
 */
public class UserAudio extends AsyncTask<Integer, Object[], ArrayList<HashMap<String, String>>>{


    private ListView listView;
    private LayoutInflater layoutInflater;
    private TextView noData;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Context context;
    private SQLiteDatabase db;
    private VK VK;
    private SharedPreferences share;
    private TextView search;
    /**
     * Search text read only by type 9911. Set it with setQ before execute, because doInBackground
     * reads it on the background thread. It is empty by default.
     */
    private String Q = "";

    /**
     * Opens a writable database that onPostExecute closes, so the instance must run once. When the
     * swipe layout is already refreshing, its spinner replaces the progress bar and the list stays
     * visible.
     */
    public UserAudio(Context context, ListView listView, TextView noData, ProgressBar progressBar, SwipeRefreshLayout swipeRefreshLayout, TextView search){
        this.context = context;
        this.db = new Sql(this.context).getWritableDatabase();
        this.VK = new VK(this.context);
        this.share = this.context.getSharedPreferences("app", Context.MODE_PRIVATE);
        this.layoutInflater = LayoutInflater.from(context);
        this.listView = listView;
        this.noData = noData;
        this.search = search;
        this.progressBar = progressBar;
        this.noData.setVisibility(View.GONE);
        this.swipeRefreshLayout = swipeRefreshLayout;
        if(!this.swipeRefreshLayout.isRefreshing()){
            this.progressBar.setVisibility(View.VISIBLE);
            this.listView.setVisibility(View.GONE);
        }

    }

    public void setQ(String q) {
        this.Q = q;
    }

    @Override
    protected void onProgressUpdate(Object[]... info) {
        // Only code 0 is handled. The second element is then the VKException raised or built in
        // doInBackground, which is handed to VK.error on the UI thread.
        if((int)info[0][0] == 0){
            VK.error((VKException)info[0][1]);
        }
    }

    @Override
    protected ArrayList<HashMap<String, String>> doInBackground(Integer... params) {
        int ownerID = params[0];
        int type = params[1];
        boolean fUr = params[2] == 1;
        // The fourth parameter is optional. When it is absent, reading params[3] throws and other
        // keeps 999, which means no genre filter for type 98 and a user dialog rather than a chat
        // for 1997.
        int other = 999;
        try{
            other = params[3];
        }catch (Exception e){
        }
        // Stays empty for an unknown type code, which onPostExecute shows as the no-data view.
        ArrayList<HashMap<String, String>> result = new ArrayList<>();
        List<NameValuePair> post = new ArrayList<>();
        switch (type){
            default:break;
            case 7:case 11:case 1997: case 9191: case 101010:{
                // Audio attached to posts or messages, collected through a single "execute" call
                if (type == 11){
                    // Wall of ownerID as six pages of 100 posts at offsets 0 to 500, so at most
                    // 600 posts in one request.
                    post.add(new BasicNameValuePair("code", "var id = " + ownerID + ";return API.wall.get({\"owner_id\":id,\"count\":100}).items + API.wall.get({\"owner_id\":id,\"count\":100,\"offset\":100}).items + API.wall.get({\"owner_id\":id,\"count\":100,\"offset\":200}).items + API.wall.get({\"owner_id\":id,\"count\":100,\"offset\":300}).items +API.wall.get({\"owner_id\":id,\"count\":100,\"offset\":400}).items + API.wall.get({\"owner_id\":id,\"count\":100,\"offset\":500}).items;"));
                } else if (type == 7){
                    // The latest 100 posts of the news feed; ownerID is not used here.
                    post.add(new BasicNameValuePair("code", "return API.newsfeed.get({\"filters\":\"post\",\"count\":100}).items;"));
                } else if (type == 1997){
                    String chat = "user_id";
                    // other == 1 switches the lookup key from a user dialog to a chat. Six pages
                    // of 200 cover up to 1200 messages.
                    if(other == 1) chat = "chat_id";
                    post.add(new BasicNameValuePair("code", "var id = " + ownerID + ";return API.messages.getHistory({\"count\":200,\""+chat+"\":id}).items + API.messages.getHistory({\"count\":200,\""+chat+"\":id,\"offset\":200}).items + API.messages.getHistory({\"count\":200,\""+chat+"\":id,\"offset\":400}).items + API.messages.getHistory({\"count\":200,\""+chat+"\":id,\"offset\":600}).items +API.messages.getHistory({\"count\":200,\""+chat+"\":id,\"offset\":800}).items +API.messages.getHistory({\"count\":200,\""+chat+"\":id,\"offset\":1000}).items;"));
                } else if (type == 9191){
                    // A single post addressed as ownerID_other; for example owner 5 and post 42
                    // give "5_42". copy_history_depth 10 is passed through.
                    post.add(new BasicNameValuePair("code", "return API.wall.getById({\"posts\":\"" + ownerID + "_" + other + "\",\"copy_history_depth\":10});"));
                } else if(type == 101010){
                    // Up to 600 faved posts, fetched as six pages of 100.
                    post.add(new BasicNameValuePair("code", "return API.fave.getPosts({\"count\":100}).items + API.fave.getPosts({\"count\":100,\"offset\":100}).items + API.fave.getPosts({\"count\":100,\"offset\":200}).items + API.fave.getPosts({\"count\":100,\"offset\":300}).items + API.fave.getPosts({\"count\":100,\"offset\":400}).items + API.fave.getPosts({\"count\":100,\"offset\":500}).items;"));
                }
                try{
                    // Each element of the response array is passed to VK.getAudioAttach, and every
                    // map it returns is appended in order.
                    JSONArray response = VK.api("execute", post).getJSONArray("response");
                    for(int i = 0; i<response.length(); i++){
                        result.addAll(VK.getAudioAttach(response.getJSONObject(i)));
                    }
                }catch (VKException e) {
                    publishProgress(new Object[][]{{0, e}});
                    return null;
                }catch (JSONException e) {
                    // A JSON error here is reported with this fixed user-facing text. Returning
                    // null makes onPostExecute show the no-data view.
                    publishProgress(new Object[][]{{0, new VKException(4).setErrorText("Вы добавлены в черный список")}});
                    return null;
                }catch (Exception e) {
                    // Any other failure is wrapped with its own toString in the text, so the
                    // screen still leaves the loading state.
                    publishProgress(new Object[][]{{0, new VKException(4).setErrorText("POYEHAVSHIY #552 ("+e+")")}});
                    return null;
                }
            } break;
            // Sources that return tracks directly. Each track is returned to the UI and also
            // cached in the audios table.
            case 0: case 10: case 98: case 99:{
                try {
                    // Shared by all four calls; the branches below may add more parameters.
                    post.add(new BasicNameValuePair("count", "100"));
                    JSONArray response;
                    if (type == 0) {
                        // The owner's old cached rows are deleted once the new list has come, so a
                        // reload replaces the cache; downloaded rows (save = 100) stay marked.
                        post.add(new BasicNameValuePair("owner_id", ownerID + ""));
                        post.add(new BasicNameValuePair("count", "100"));
                        response = VK.api("audio.get", post).getJSONObject("response").getJSONArray("items");
                        // Runs only after audio.get has succeeded, so a failed request leaves the
                        // old cache in place.
                        db.delete("audios", "owner_id = ? AND save != ?", new String[]{ownerID + "", "100"});
                    } else if(type == 98){
                        // A genre filter is added only when a fourth parameter was given.
                        if(other != 999) post.add(new BasicNameValuePair("genre_id", other+""));
                        post.add(new BasicNameValuePair("count", "100"));
                        response = VK.api("audio.getPopular", post).getJSONArray("response");
                        // Clears cached rows marked pop = 5 whose genre_id equals other, which is
                        // 999 when no genre was passed.
                        db.delete("audios", "pop = ? AND genre_id = ? AND save != ?", new String[]{"5", other+"", "100"});
                    } else{
                        // Types 10 and 99 both land here. Only 99 marks new rows with rec = 5,
                        // which is what the delete below matches.
                        response = VK.api("audio.getRecommendations", post).getJSONObject("response").getJSONArray("items");
                        db.delete("audios", "rec = ? AND save != ?", new String[]{"5", "100"});
                    }
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject audio = response.getJSONObject(i);
                        HashMap<String, String> audioMap = new HashMap<>();
                        ContentValues cv = new ContentValues();
                        audioMap.put("id", audio.getInt("id") + "");
                        audioMap.put("owner_id", audio.getInt("owner_id") + "");
                        audioMap.put("duration", audio.getInt("duration") + "");

                        // Fetched items carry save "1". The value 100 is what type 777 reads back.
                        audioMap.put("save", "1");
                        // An absent genre becomes 999 and absent lyrics become 1. The item dialog
                        // treats lyrics_id "1" as having no lyrics and offers a web search
                        // instead.
                        audioMap.put("genre_id", ((audio.has("genre_id")) ? audio.getInt("genre_id") : 999) + "");

                        audioMap.put("url", audio.getString("url"));
                        audioMap.put("lyrics_id", ((audio.has("lyrics_id")) ? audio.getInt("lyrics_id") : 1) + "");

                        audioMap.put("title", audio.getString("title"));
                        audioMap.put("artist", audio.getString("artist"));

                        result.add(audioMap);

                        cv.put("id", audio.getInt("id"));
                        cv.put("owner_id", audio.getInt("owner_id") + "");
                        cv.put("duration", audio.getInt("duration"));

                        // An absent album becomes 1.
                        cv.put("album_id", (audio.has("album_id")) ? audio.getInt("album_id") : 1);

                        cv.put("genre_id", (audio.has("genre_id")) ? audio.getInt("genre_id") : 999);
                        cv.put("lyrics_id", (audio.has("lyrics_id")) ? audio.getInt("lyrics_id") : 1);

                        cv.put("save", 1);
                        cv.put("wall", 1);
                        // The flag 5 marks rows from the popular and recommendation lists so the
                        // matching delete finds them on the next load. Other sources store 1.
                        cv.put("pop", (type == 98) ? 5 : 1);
                        cv.put("rec", (type == 99) ? 5 : 1);
                        cv.put("im", "other");

                        cv.put("title", audio.getString("title"));
                        cv.put("artist", audio.getString("artist"));
                        // Position is 1-based in response order, so the third track gets 3. Type
                        // 777 sorts by it.
                        cv.put("position", i + 1);

                        db.insert("audios", null, cv);
                    }
                }catch (VKException e) {
                    publishProgress(new Object[][]{{0, e}});
                    return null;
                } catch (JSONException e){
                    publishProgress(new Object[][]{{0, new VKException(4).setErrorText("Музыка скрыта настройками приватности")}});
                    return null;
                }
            }break;
            case 777: {
                // Reads only rows with save = 100, ordered by position. These maps have no url
                // key, so play and download fall back to the owner_id_id form.
                Cursor c = db.query("audios", null, "save = ?", new String[]{100 + ""}, null, null, "position");
                if (c.moveToFirst()) {
                    do {
                        HashMap<String, String> audioMap = new HashMap<>();
                        audioMap.put("id", c.getInt(c.getColumnIndex("id")) + "");
                        audioMap.put("owner_id", c.getString(c.getColumnIndex("owner_id")));
                        audioMap.put("duration", c.getInt(c.getColumnIndex("duration")) + "");

                        audioMap.put("save", c.getInt(c.getColumnIndex("save")) + "");
                        audioMap.put("genre_id", c.getInt(c.getColumnIndex("genre_id")) + "");

                        audioMap.put("title", c.getString(c.getColumnIndex("title")));
                        audioMap.put("lyrics_id", c.getInt(c.getColumnIndex("lyrics_id")) + "");

                        audioMap.put("artist", c.getString(c.getColumnIndex("artist")));

                        result.add(audioMap);
                    } while (c.moveToNext());
                }
                // Closed here, before onPostExecute closes the database.
                c.close();
            } break;
            case 9911:{
                post.add(new BasicNameValuePair("count", "100"));
                // Q comes from setQ, and an empty Q is sent as it is.
                post.add(new BasicNameValuePair("q", Q));
                try {
                    JSONArray response = VK.api("audio.search", post).getJSONObject("response").getJSONArray("items");
                    for(int i=0; i<response.length(); i++){
                        JSONObject audio = response.getJSONObject(i);
                        HashMap<String, String> audioMap = new HashMap<>();
                        audioMap.put("id", audio.getInt("id")+"");
                        audioMap.put("owner_id", audio.getInt("owner_id")+"");
                        audioMap.put("duration", audio.getInt("duration")+"");

                        audioMap.put("save", "1");
                        audioMap.put("genre_id", ((audio.has("genre_id")) ? audio.getInt("genre_id") : 999)+"");

                        audioMap.put("title", audio.getString("title"));
                        audioMap.put("url", audio.getString("url"));
                        audioMap.put("lyrics_id", ((audio.has("lyrics_id")) ? audio.getInt("lyrics_id") : 1) + "");
                        audioMap.put("artist", audio.getString("artist"));

                        result.add(audioMap);
                    }
                } catch (JSONException e) {
                    // A JSON error for a search is reported with this fixed text, and null leads
                    // to the no-data view.
                    publishProgress(new Object[][]{{0, new VKException(4).setErrorText("Неверный запрос")}});
                    return null;
                } catch(VKException e){
                    publishProgress(new Object[][]{{0, e}});
                    return null;
                }
            } break;
        }
        return result;
    }

    @Override
    protected void onPostExecute(final ArrayList<HashMap<String, String>> result) {
        super.onPostExecute(result);
        // The previous list's filter goes, so typing filters this list alone.
        search.removeTextChangedListener((TextWatcher) search.getTag());
        // Both databases are closed here, so nothing may use db after this point. The cache writes
        // in doInBackground have finished by now.
        db.close();
        VK.closeDB();

        progressBar.setVisibility(View.GONE);
        // Stops the swipe spinner, whichever indicator the constructor chose.
        if(swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);

        // null means an error already reported through onProgressUpdate; an empty list means
        // nothing was found.
        if(result == null || result.size() == 0){
            noData.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            noData.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(new SetView(result));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter's own item, as the filter may have replaced the adapter.
                    final HashMap<String, String> item = (HashMap<String, String>) parent.getItemAtPosition(position);
                    // The menu order must match the switch indices below. Entry 3 reads delete
                    // when the track's owner_id equals the stored "id" preference (0 if unset),
                    // and add otherwise. Entry 5 is a web search when lyrics_id is "1".
                    String[] commandArray = new String[]{"Послушать", "Скачать", "Поиск: " + item.get("artist"), ((item.get("owner_id").equals(share.getInt("id", 0) + "")) ? "Удалить" : "Добавить себе"), "Информация", ((item.get("lyrics_id").equals("1") ? "Поиск в гугле" : "Текст песни")), "Редактировать"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(context)
                            .setTitle(item.get("title") + " - " + item.get("artist"))
                            .setItems(commandArray, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which){
                                        case 0: {
                                            goPlay(item);
                                        } break;
                                        case 1:{
                                            goDownLoad(item);
                                        } break;
                                        case 2: {
                                            ((MyActivity) context).goSearch("" + item.get("artist"));
                                        } break;
                                        case 3: {
                                            // Passes the same ownership test as a boolean, so the
                                            // task deletes or adds to match the label shown.
                                            new Add_and_delete(context, item.get("id"), item.get("owner_id")).execute(item.get("owner_id").equals(share.getInt("id", 0) + ""));
                                        } break;
                                        case 4: {
                                            new GetAudioInfo(context).execute(item.get("owner_id") + "_" + item.get("id"));
                                        } break;
                                        case 5: {
                                            if(item.get("lyrics_id").equals("1")){
                                                try{
                                                    // Artist and title are URL-encoded as UTF-8 into the
                                                    // query fragment; for example "A B - C" becomes
                                                    // "A+B+-+C".
                                                    String url = "https://www.google.com/#q="+URLEncoder.encode(item.get("artist")+" - "+item.get("title"), "UTF-8");
                                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                                }catch (Exception e) {
                                                    new goAds(context);
                                                }
                                            }else{
                                                new getMusicText(context).execute(item.get("lyrics_id"));
                                            }
                                        }break;
                                        case 6: {
                                            goEdit(item);
                                        } break;
                                    }
                                    // Closes the menu after whichever action ran.
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

            // Filters the full result captured from this run, not the list on screen, so deleting
            // characters brings items back.
            TextWatcher filter = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    ArrayList<HashMap<String, String>> newRes = new ArrayList<>();

                    for(int i = 0; i < result.size(); i++){
                        HashMap<String, String> item = result.get(i);
                        String music = (item.get("title") + " - "+ item.get("artist")).toLowerCase();
                        // Case-insensitive substring match on "title - artist"; typing "QUEEN"
                        // keeps "Bohemian Rhapsody - Queen". Empty text matches every item.
                        if(music.lastIndexOf((s+"").toLowerCase()) > -1){
                            newRes.add(item);
                        }
                    }
                    // No matches shows the no-data view instead of an empty list.
                    if(newRes.size()==0){
                        noData.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        noData.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        // A new adapter is set on each keystroke. The click listener still works
                        // because it reads the item from whatever adapter is current.
                        listView.setAdapter(new SetView(newRes));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {}

            };
            // Kept in the tag so the next run's onPostExecute can remove it.
            search.addTextChangedListener(filter);
            search.setTag(filter);
        }
    }

    /**
     * Items with a url are downloaded by direct link under an "artist - title" name. Cached items
     * without one pass only the owner_id_id key. goAds runs in both cases.
     */
    private void goDownLoad(HashMap<String, String> item){
        if(item.containsKey("url")){
            new DownLoad(context, item.get("artist") + " - " + item.get("title"), item.get("url"), item.get("id"));
        } else {
            new DownLoad(context, item.get("owner_id") + "_" + item.get("id"));
        }
        new goAds(context);
    }

    /**
     * The form is prefilled, and nothing is sent unless Save is pressed. Save starts the goEdit
     * task with owner_id, id and the edited artist and title. Any failure while building the
     * dialog falls back to goAds.
     */
    private void goEdit(final HashMap<String, String> item){
        try{
            View view = layoutInflater.inflate(R.layout.edit, null, false);
            final EditText audio_artist = (EditText) view.findViewById(R.id.audio_artist);
            final EditText audio_title = (EditText) view.findViewById(R.id.audio_title);
            audio_artist.setText(item.get("artist"));
            audio_title.setText(item.get("title"));
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle("Редактировать")
                    .setView(view)
                    .setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            new goEdit(context).execute(item.get("owner_id"), item.get("id"), audio_artist.getText()+"", audio_title.getText()+"");
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }catch (Exception e){
            new goAds(context);
        }
    }

    /**
     * Adapter over one list of track maps, inflating rows with the enclosing task's
     * layoutInflater.
     */
    class SetView extends BaseAdapter {
        ArrayList<HashMap<String, String>> result = new ArrayList<>();
        public SetView(ArrayList<HashMap<String, String>> result){
            this.result = result;
        }
        @Override
        public int getCount() {return result.size();}

        @Override
        public Object getItem(int position) {return result.get(position);}

        /**
         * Every item reports id 0.
         */
        @Override public long getItemId(int position) {return 0;}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and their button listeners are set again below so they act
            // on the item now bound.
            if (convertView == null) convertView = layoutInflater.inflate(R.layout.item_audio, parent, false);
            final HashMap<String, String> item = (HashMap<String, String>) getItem(position);
            ((TextView) convertView.findViewById(R.id.titleAudio)).setText(item.get("artist"));
            String time = "";
            try {
                // Seconds are formatted as minutes and seconds. For example, 245 s is shown as
                // "04:05 | ". If the duration cannot be parsed, no time prefix is shown.
                int duration = Integer.parseInt(item.get("duration"));
                time = String.format("%02d:%02d", duration / 60, duration % 60) + " | ";
            } catch (Exception e) {}

            ((TextView) convertView.findViewById(R.id.artistAudio)).setText(time + item.get("title"));

            // Plays the same way as the menu's first entry.
            convertView.findViewById(R.id.playButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goPlay(item);
                }
            });

            convertView.findViewById(R.id.downloadButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goDownLoad(item);
                }
            });

            return convertView;
        }
    }

    /**
     * The player choice comes from the "player" preference, default 3. Any value other than 1 or 3
     * does nothing.
     */
    private void goPlay(final HashMap<String, String> item) {
        switch (share.getInt("player", 3)) {
            default:
                break;
            case 1:
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vkontakte://vk.com/audio" + item.get("owner_id") + "_" + item.get("id"))));
                } catch (Exception e) {
                    new standartPlayer(context).execute(item.get("owner_id") + "_" + item.get("id"));
                    share.edit().putInt("player", 3).commit();
                }
                break;
            case 3: {
                if (item.containsKey("url")) {
                    try {
                        // Tries to open the url as audio/mp3 first. If no app takes that type, the
                        // plain url is opened.
                        context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(item.get("url")), "audio/mp3"));
                    } catch (Exception e) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.get("url"))));
                    }

                } else {
                    // Without a url, only the owner_id_id key is passed.
                    new standartPlayer(context).execute(item.get("owner_id") + "_" + item.get("id"));
                }
            } break;
        }
    }
}
