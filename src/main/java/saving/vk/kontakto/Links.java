/*
 * Loads up to 50 saved favourite links and shows them in a ListView with a search-by-title filter;
 * tapping an item runs Link on its url. The constructor puts the screen into its loading state and
 * opens a database, so it must run on the UI thread. doInBackground turns each item of the
 * fave.getLinks response into a map with the keys photo, link, name and text, and reports failures
 * through publishProgress. onPostExecute closes the database and VK.closeDB, binds the list, and
 * replaces the search TextView's watcher the same way Im does.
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Progress values are single VKExceptions; the result is null after a failure.
 */
public class Links extends AsyncTask<Void, VKException, ArrayList<HashMap<String, String>>> {
    private Context context; // контекст (основа для адаптеров)
    private VK VK;
    private TextView noData, search;
    private ListView listView; // ссылки
    private ProgressBar progressBar; // прогрессбар загрузки
    private SQLiteDatabase db;
    private LayoutInflater layoutInflater;
    private SwipeRefreshLayout swipeRefreshLayout;

    public Links(Context _context, ListView _listView, TextView _noData, ProgressBar _progressBar, SwipeRefreshLayout _swipeRefreshLayout, TextView _search) {
        context = _context;
        // Kept open through the background run and closed in onPostExecute.
        db = new Sql(context).getWritableDatabase();
        VK = new VK(context);
        layoutInflater = LayoutInflater.from(context);
        listView = _listView; noData = _noData;
        progressBar = _progressBar; search = _search;
        noData.setVisibility(View.GONE);
        swipeRefreshLayout = _swipeRefreshLayout;
        // During a pull-to-refresh the current list stays visible and only the swipe spinner
        // shows.
        if(!swipeRefreshLayout.isRefreshing()) {
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the UI thread; each publish carries one exception, so only error[0] is read.
     */
    @Override
    protected void onProgressUpdate(VKException... error) {
        new goAds(context);
        VK.error(error[0]);
    }

    @Override
    protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
        ArrayList<HashMap<String, String>> result = new ArrayList<>();
        List<NameValuePair> post = new ArrayList<>();
        // Caps the request at 50 links, so any further saved links are not shown.
        post.add(new BasicNameValuePair("count", "50"));
        try {
            // The items array sits under response; a missing key throws JSONException and is
            // reported by the catch below.
            JSONArray array = VK.api("fave.getLinks", post).getJSONObject("response").getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                HashMap<String, String> item = new HashMap<>();
                // Each item must have photo_50, url, title and description; one missing field
                // aborts the whole list, not just that item.
                item.put("photo", json.getString("photo_50"));
                item.put("link", json.getString("url"));
                item.put("name", json.getString("title"));
                item.put("text", json.getString("description"));
                result.add(item);
            }
        } catch (JSONException e) {
            // A JSON failure is wrapped as VKException(4) with a tagged text and the exception's
            // string, and the result is dropped so nothing partial is shown.
            publishProgress(new VKException[] {new VKException(4).setErrorText("POYEHAVSHIY #2033002 ("+e+")")});
            result = null;
        } catch (VKException e) {
            publishProgress(new VKException[] {e});
            result = null;
        }
        // Null after an error, otherwise the list, which is empty when there are no favourites.
        return result;
    }

    @Override
    protected void onPostExecute(final ArrayList<HashMap<String, String>> result) {
        super.onPostExecute(result);
        // The previous list's filter goes, so typing filters this list alone.
        search.removeTextChangedListener((TextWatcher) search.getTag());
        // Runs before the empty check, so the databases are closed on every outcome.
        db.close(); VK.closeDB();
        progressBar.setVisibility(View.GONE);
        if(swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
        if(result == null || result.size() == 0) { // нет данных
            noData.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            noData.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(new SetView(result));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { // по клику
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Link shows its own progress dialog and opens the resolved page; url is
                    // passed unchanged as params[0].
                    new Link(context).execute(result.get(position).get("link"));
                }
            });
            TextWatcher filter = new TextWatcher() { // фильтрация списка по названию
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void afterTextChanged(final Editable s) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Rebuilt from the full result on each keystroke, so shortening the query
                    // restores hidden items.
                    final ArrayList<HashMap<String, String>> newResult = new ArrayList<>();
                    for (int i = 0; i < result.size(); i++) {
                        HashMap<String, String> item = result.get(i);
                        String name = item.get("name").toLowerCase();
                        String q = (""+s).toLowerCase(); // текст поиска
                        // A case-blind substring test on the title. An empty query matches every
                        // title, so clearing the field shows the full list.
                        if (name.lastIndexOf(q) > -1) newResult.add(item);
                    }
                    // No match hides the list and shows noData, without changing the full result
                    // held in the closure.
                    if(newResult.size() == 0) {
                        noData.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        noData.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        listView.setAdapter(new SetView(newResult)); // обновим
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Bound to newResult, so the clicked position maps to the filtered
                                // item, not to one in the full list.
                                new Link(context).execute(newResult.get(position).get("link"));
                            }
                        });
                    }
                }
            };
            search.addTextChangedListener(filter);
            // Stored as the tag so the next onPostExecute can remove exactly this watcher.
            search.setTag(filter);
        }
    }

    /**
     * Adapter that shows each link's photo, title and description in the shared item_page row
     * layout.
     */
    class SetView extends BaseAdapter { // как должны выглядеть элементы выходных данных
        ArrayList<HashMap<String, String>> result = new ArrayList<>();
        public SetView(ArrayList<HashMap<String, String>> _result) { result = _result; }
        @Override
        public int getCount() { return result.size(); }

        @Override
        public Object getItem(int position) { return result.get(position); }

        /**
         * Ids are not used; clicks resolve the item by position.
         */
        @Override
        public long getItemId(int position) { return 0; }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses recycled rows and inflates only when none is given.
            if(convertView == null) convertView = layoutInflater.inflate(R.layout.item_page, parent, false);
            HashMap<String, String> item = (HashMap<String, String>) getItem(position);
            // The image loads asynchronously with ic_no_photo as a placeholder while it arrives.
            Picasso.with(context).load(item.get("photo")).transform(new RoundImage()).placeholder(R.drawable.ic_no_photo).into((ImageView) convertView.findViewById(R.id.pagePhoto));
            ((TextView) convertView.findViewById(R.id.pageTitle)).setText(item.get("name"));
            ((TextView) convertView.findViewById(R.id.pageText)).setText(item.get("text"));
            return convertView; // возвращаем созданное
        }
    }
}
