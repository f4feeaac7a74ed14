/*
 * Loads the dialog list in the background and shows it in a ListView with a search filter. One
 * VKScript execute call returns each dialog's last message and the profiles of the people in those
 * dialogs, which doInBackground joins into maps with the keys type, id, photo, name and text.
 * Errors are sent through publishProgress as {0, VKException} pairs, and onProgressUpdate hands
 * them to VK.error. The constructor touches views, so it must run on the UI thread before execute.
 * onPostExecute closes the database opened in the constructor, fills the list, and swaps the
 * search TextView's watcher for one bound to this result.
 */
package saving.vk.kontakto;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each progress value is a pair: an int code, then the payload; only code 0 with a VKException is
 * published.
 */
public class Im extends AsyncTask<Void, Object[], ArrayList<HashMap<String, String>>> {
    private Context context;
    private TextView noData, search;
    private ListView listView; // список диалогов
    private ProgressBar progressBar; // прогрессбар загрузки

    private VK VK;
    /**
     * Opened in the constructor and closed in onPostExecute, so it stays open for the whole
     * background run.
     */
    private SQLiteDatabase db;
    private LayoutInflater layoutInflater;

    private SwipeRefreshLayout swipeRefreshLayout;

    public Im(Context _context, ListView _listView, TextView _noData, ProgressBar _progressBar, SwipeRefreshLayout _swipeRefreshLayout, TextView _search) {
        context = _context;
        db = new Sql(context).getWritableDatabase();
        VK = new VK(context);
        layoutInflater = LayoutInflater.from(context);

        listView = _listView; noData = _noData; search=_search;
        progressBar = _progressBar; noData.setVisibility(View.GONE);

        swipeRefreshLayout = _swipeRefreshLayout;
        // On a pull-to-refresh the swipe spinner is already showing, so the old list stays visible
        // and the centred progress bar is not shown.
        if(!swipeRefreshLayout.isRefreshing()) {
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the UI thread for each published pair. goAds is constructed for every published
     * value, not only for code 0.
     */
    @Override
    protected void onProgressUpdate(Object[]... error) { // код 0 - показываем ошибку
        // Each publish sends exactly one pair, so only error[0] is read.
        if((int) error[0][0] == 0) VK.error((VKException) error[0][1]);
        new goAds(context);
    }

    /**
     * Runs off the UI thread. It returns a list, possibly empty, on success and null after any
     * exception.
     */
    @Override
    protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
        List<NameValuePair> post = new ArrayList<>();
        // VKScript: последние сообщения диалогов и профили собеседников одним запросом
        post.add(new BasicNameValuePair(
                "code",
                "var items = API.messages.getDialogs().items@.message;" +
                        "return {\"im\":items,\"users\":API.users.get({" +
                        "\"user_ids\":items@.user_id," +
                        "\"fields\":\"photo_100\"" +
                        "})};"
        ));
        try {
            // The response object carries the two keys the script returns: im, the last messages,
            // and users, the profiles.
            JSONObject js = VK.api("execute", post).getJSONObject("response"); // получаем список
            // Profiles are indexed by id so each message finds its peer with one lookup instead of
            // scanning the users array again.
            HashMap<Integer, JSONObject> users = new HashMap<>();

            // One counter is shared by both loops; each loop resets it to 0.
            int i; // счётчик
            for (i = 0; i < js.getJSONArray("users").length(); i++) {
                JSONObject user = js.getJSONArray("users").getJSONObject(i);
                users.put(user.getInt("id") , user);
            }

            ArrayList<HashMap<String, String>> list = new ArrayList<>();
            for (i = 0; i < js.getJSONArray("im").length(); i++) {
                JSONObject im = js.getJSONArray("im").getJSONObject(i); // текущее сообщение
                HashMap<String, String> put = new HashMap<>(); // готовый диалог
                // For a chat, info is not read; a personal dialog without a user profile (one with
                // a community) is left out.
                JSONObject info = users.get(im.getInt("user_id"));
                if (!im.has("chat_id") && info == null) continue;

                // The chat_id test is made again here to pick between the chat branch and the user
                // branch of every field below.
                boolean chat = im.has("chat_id"); // запись с беседой?
                put.put("type", (chat ? "chat" : "user"));
                // For a chat with chat_id 7 this gives type "chat" and id "7", which is what setIm
                // receives on a click.
                put.put("id", ((chat ? im.getInt("chat_id") : im.getInt("user_id"))+""));
                put.put("photo", (chat ? (im.has("photo_100") ? im.getString("photo_100") : "http://vk.com/images/camera_100.gif") : info.getString("photo_100")));

                put.put("name", (chat ? im.getString("title") : info.getString("first_name") + " " + info.getString("last_name")));

                String text = im.getString("body");
                // The substitute label is chosen in this order: forwarded messages, then geo, then
                // attachments, then a generic event label. For example, an empty body with 3
                // fwd_messages gives the plural label ending in "(3)", and exactly 1 gives the
                // singular label.
                if(text.length() == 0) { // заменяем  неотображаемые сообщения на нормальный текст
                    if (im.has("fwd_messages")) {
                        int count = im.getJSONArray("fwd_messages").length();
                        if (count == 1) text = "Пересланное сообщения";
                        else text = "Пересланные сообщения (" + count + ")";
                    } else if (im.has("geo")) text = "Карта";
                    else if (im.has("attachments")) {
                        // Only the first attachment's type decides the label; any type not listed
                        // falls to the "other" label.
                        String type = im.getJSONArray("attachments").getJSONObject(0).getString("type");
                        if (type.equals("photo")) text = "Фото";
                        else if (type.equals("video")) text = "Видео";
                        else if (type.equals("audio")) text = "Музыка";
                        else if (type.equals("doc")) text = "Документ";
                        else if (type.equals("wall")) text = "Запись";
                        else if (type.equals("wall_reply")) text = "Комментарий";
                        else text = "Другое";
                    } else text = "Событие";
                }
                put.put("text", text);
                list.add(put);
            }
            return list;
        } catch (VKException error) {
            publishProgress(new Object[][] {
                {0, error}
            });
        } catch (JSONException er) {
            publishProgress(new Object[][] {
                    {0, new VKException(4).setErrorText("POYEHIVHY #5666, "+er)}
            });
        } catch (Exception e) {
            publishProgress(new Object[][] {
                    {0, new VKException(4).setErrorText("POYEHIVHY #888, "+e)}
            });
        }
        // Reached only after an exception. onPostExecute treats null the same as an empty list and
        // shows noData.
        return null;
    }

    /**
     * Runs on the UI thread after every outcome, failure included, so the cleanup and the spinner
     * reset happen each time.
     */
    @Override
    protected void onPostExecute(final ArrayList<HashMap<String, String>> result) {
        super.onPostExecute(result);
        // The previous list's filter goes, so typing filters this list alone.
        search.removeTextChangedListener((TextWatcher) search.getTag());
        // Both closes run before the empty check, so they also happen when the load failed.
        db.close(); VK.closeDB();
        progressBar.setVisibility(View.GONE);
        if(swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
        if(result == null || result.size() == 0) {
            noData.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            noData.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(new SetView(result)); // настраиваем вид для нашего списка диалогов
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { // по клику на  диалог
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes the list the adapter was given. The filter installs its own
                    // listener over newResult, so clicks always match what is shown.
                    HashMap<String, String> it = result.get(position); // диалог, на который кликнули
                    ((MyActivity)context).setIm(it.get("id"), it.get("type"), it.get("name"), it);
                }
            });
            TextWatcher filter = new TextWatcher() { // фильтрация списка по имени
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void afterTextChanged(final Editable s) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The filtered list is rebuilt from the full result on every change, not from
                    // the previous filtered list, so deleting characters widens the match again.
                    final ArrayList<HashMap<String, String>> newResult = new ArrayList<>();
                    for (int i = 0; i < result.size(); i++) {
                        HashMap<String, String> item = result.get(i);
                        String name = item.get("name").toLowerCase();
                        String q = (""+s).toLowerCase(); // текст поиска
                        // lastIndexOf above -1 is a substring test, made case-blind by lowercasing
                        // both sides. An empty query matches every name, because any string
                        // contains "", so clearing the search shows the full list again.
                        if (name.lastIndexOf(q) > -1) newResult.add(item);
                    }
                    if(newResult.size() == 0) {
                        noData.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        noData.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        // A fresh adapter and a fresh click listener are set on each keystroke
                        // that has matches.
                        listView.setAdapter(new SetView(newResult));
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { // открываем диалог
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                HashMap<String, String> it = newResult.get(position);
                                ((MyActivity)context).setIm(it.get("id"), it.get("type"), it.get("name"), it);
                            }
                        });
                    }
                }
            };
            search.addTextChangedListener(filter);
            // The watcher is kept as the view's tag so the next onPostExecute that reads the tag
            // can remove it at its start; otherwise stale watchers over old lists would pile up.
            search.setTag(filter);
        }
    }

    /**
     * Adapter over a list of dialog maps, reading only their photo, name and text keys.
     */
    class SetView extends BaseAdapter { // как должны выглядеть элементы выходных данных
        ArrayList<HashMap<String, String>> result = new ArrayList<>();
        public SetView(ArrayList<HashMap<String, String>> _result) { result = _result; }
        @Override
        public int getCount() { return result.size(); }

        @Override
        public Object getItem(int position) { return result.get(position); }

        /**
         * Item ids are unused; the click handlers work from position alone.
         */
        @Override
        public long getItemId(int position) { return 0; }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) { // отображение элемента диалога, отрисовка данных
            // A new row is inflated only when the ListView has no recycled view to reuse.
            if(convertView == null)
                convertView = layoutInflater.inflate(R.layout.item_page, parent, false);
            HashMap<String, String> item = (HashMap<String, String>) getItem(position);
            // Picasso loads the image asynchronously and shows ic_no_photo until it arrives; on a
            // recycled row, the new request for the same ImageView replaces the old one.
            Picasso.with(context).load(item.get("photo")).transform(new RoundImage()).placeholder(R.drawable.ic_no_photo).into((ImageView) convertView.findViewById(R.id.pagePhoto));
            ((TextView) convertView.findViewById(R.id.pageTitle)).setText(item.get("name"));
            ((TextView) convertView.findViewById(R.id.pageText)).setText(item.get("text"));
            return convertView; // возвращаем созданное
        }
    }
}
