/*
 * Loads one of several lists of people or groups in the background and shows it in a ListView that
 * a text field can filter by name. The constructor opens the database and hides the empty-state
 * view. It shows the spinner unless a swipe refresh is already running. doInBackground picks a
 * source from its first integer. Friends and groups come from the friends and groups tables when
 * rows exist and the second integer is 0; otherwise they come from the VK API, which also refills
 * the table. Failures go through publishProgress to onProgressUpdate, and onPostExecute closes the
 * database, fills the list through SetView and swaps the search field's watcher.
 */
package saving.vk.kontakto;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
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

// Друзья и группы
public class Friends_and_groups extends AsyncTask<Integer, Object[], ArrayList<HashMap<String, String>>> // Friends
{
	private SwipeRefreshLayout swipeRefreshLayout;
	private LayoutInflater layoutInflater;
	/**
	 * Opened in the constructor and closed in onPostExecute, so it serves one run of this task
	 * only.
	 */
	private SQLiteDatabase db;
	private ProgressBar progressBar;
	private Context context;
	private ListView listView;
	private TextView noData;
	/**
	 * Its tag holds the filter watcher attached for the most recent list.
	 */
	private TextView search;
	private VK VK;



	public Friends_and_groups(Context context, ListView listView, TextView noData, ProgressBar progressBar, SwipeRefreshLayout swipeRefreshLayout, TextView search)
	{
		this.context = context;
		db = new Sql(context).getWritableDatabase();
		VK = new VK(context);
		layoutInflater = LayoutInflater.from(context);
		this.listView = listView;
		this.noData = noData;
		this.progressBar = progressBar;
		this.search = search;

		noData.setVisibility(View.GONE);
		this.swipeRefreshLayout = swipeRefreshLayout;
		// During a swipe refresh the list stays visible under the refresh indicator; otherwise the
		// spinner replaces it until onPostExecute.
		if(!swipeRefreshLayout.isRefreshing()){ progressBar.setVisibility(View.VISIBLE); listView.setVisibility(View.GONE); }
	}



	protected void onProgressUpdate (Object[]... error)
	{
		// Each publishProgress call in this class sends a pair of code 0 and a VKException, which
		// VK.error receives; goAds is created on every update either way.
		if((Integer) error[0][0] == 0){ VK.error((VKException) error[0][1]); }

		new goAds(context);
	}



	protected ArrayList<HashMap<String, String>> doInBackground (Integer... method)
	{
		ArrayList<HashMap<String, String>> result = new ArrayList<>();
		List<NameValuePair> post = new ArrayList<>();

		// method[0] picks the source: 20 friends, 21 online friends, 30 groups, 31 admin groups,
		// 61 favourite users. Codes 20, 30 and 31 also read method[1], where 0 allows cached rows,
		// so they need two arguments. Any other code returns an empty list.
		switch (method[0])
		{
			case 20:
				Cursor cursor = db.query("friends", null, null, null, null, null, "position");
				// Cached rows are used only when the table has rows and method[1] is 0; an empty
				// table or any other method[1] goes to the API.
				if(cursor.moveToFirst() && method[1] == 0)
				{
					do {
						HashMap<String, String> item = new HashMap<>();

						item.put("photo", cursor.getString(cursor.getColumnIndex("photo")));
						item.put("id", cursor.getInt(cursor.getColumnIndex("id"))+"");
						item.put("name", cursor.getString(cursor.getColumnIndex("name")));
						item.put("text", cursor.getString(cursor.getColumnIndex("text")));
						item.put("type", "user");

						result.add(item);
					} while (cursor.moveToNext());
				}
				else
				{
					try{
						// The table is emptied before the request, so after a failed request the
						// next cached load finds no rows and asks the API again.
						db.delete("friends", null, null);

						post.add(new BasicNameValuePair("fields", "photo_100,city,status"));
						post.add(new BasicNameValuePair("order", "hints"));
						JSONArray array = VK.api("friends.get", post).getJSONObject("response").getJSONArray("items");

						for(int i = 0; i < array.length(); i++)
						{
							JSONObject json = array.getJSONObject(i);
							HashMap<String, String> item = new HashMap<>();
							ContentValues contentValues = new ContentValues();

							// A non-empty status becomes the subtitle. An empty status gives the
							// city title, or "id" plus the id when there is no city. A missing
							// status makes getString throw, and the default stays. User 42 with an
							// empty status and no city shows "id42".
							String text = "id"+json.getInt("id");
							try{
								if(json.getString("status").equals("")){
									if(json.has("city")){ text = json.getJSONObject("city").getString("title"); }
									else{ text = "id"+json.getInt("id"); }
								}
								else{ text = json.getString("status"); }
							}catch (Exception e){}

							item.put("photo", json.getString("photo_100"));
							item.put("id", json.getInt("id")+"");
							item.put("name", json.getString("first_name")+" "+json.getString("last_name"));
							item.put("text", text);
							item.put("type", "user");

							result.add(item);



							contentValues.put("id", json.getInt("id"));
							contentValues.put("photo", json.getString("photo_100"));
							contentValues.put("name", json.getString("first_name")+" "+json.getString("last_name"));
							contentValues.put("text", text);
							// Positions are 1-based in API order, and the cached query sorts by
							// them, so a cached load keeps the hints order.
							contentValues.put("position", (i+1));

							db.insert("friends", null, contentValues);
						}
					} catch (VKException e) { publishProgress(new Object[][]{{0, e}}); result = null;}
					  catch (JSONException e){ publishProgress(new Object[][]{{0, new VKException(4).setErrorText("POYEHAVSHIY #2 ("+e+")")}}); result = null; }
				}
				cursor.close();

			break;



			case 21:
				try{
					// One execute call nests friends.getOnline inside users.get, so the online ids
					// and their profiles arrive in a single request; nothing is cached for this
					// code.
					post.add(new BasicNameValuePair("code", "return API.users.get({\"user_ids\":API.friends.getOnline(),\"fields\":\"photo_100,city,status\"});"));
					JSONArray array = VK.api("execute", post).getJSONArray("response");

					for(int i = 0; i < array.length(); i++)
					{
						JSONObject json = array.getJSONObject(i);
						HashMap<String, String> item = new HashMap<>();

						// Same subtitle rule as the friends list.
						String text = "id"+json.getInt("id");
						try{
							if(json.getString("status").equals("")){
								if(json.has("city")){ text = json.getJSONObject("city").getString("title"); }
								else{ text = "id"+json.getInt("id"); }
							}
							else{ text = json.getString("status"); }
						}catch (Exception e){}

						item.put("photo", json.getString("photo_100"));
						item.put("id", json.getInt("id")+"");
						item.put("name", json.getString("first_name")+" "+json.getString("last_name"));
						item.put("text", text);
						item.put("type", "user");

						result.add(item);
					}
				} catch (VKException e) { publishProgress(new Object[][]{{0, e}}); result = null;}
				  catch (JSONException e){ publishProgress(new Object[][]{{0, new VKException(4).setErrorText("POYEHAVSHIY #9 ("+e+")")}}); result = null; }
			break;



			case 30:
			case 31:
				// Code 31 reads only rows whose admin column is '1', taken from what code 30
				// stored.
				Cursor cursor2 = db.query("groups", null, method[0] == 31 ? "admin = '1'" : null, null, null, null, "position");
				if(cursor2.moveToFirst() && method[1] == 0)
				{
					do {
						HashMap<String, String> item = new HashMap<>();

						item.put("photo", cursor2.getString(cursor2.getColumnIndex("photo")));
						item.put("id", cursor2.getInt(cursor2.getColumnIndex("id"))+"");
						item.put("name", cursor2.getString(cursor2.getColumnIndex("name")));
						item.put("text", cursor2.getString(cursor2.getColumnIndex("text")));
						item.put("type", "group");

						result.add(item);
					} while (cursor2.moveToNext());
				}
				else
				{
					try{
						// Only 30 stores the groups: rows from 31 alone would pass for all groups
						// at 30's next cached load. 31 reads the admin rows that 30 stored.
						if(method[0] == 30) db.delete("groups", null, null);

						post.add(new BasicNameValuePair("fields", "members_count"));
						post.add(new BasicNameValuePair("count", "100"));
						post.add(new BasicNameValuePair("extended","1"));
						if(method[0] == 31){ post.add(new BasicNameValuePair("filter","admin")); }
						JSONArray array = VK.api("groups.get", post).getJSONObject("response").getJSONArray("items");

						for(int i = 0; i < array.length(); i++)
						{
							JSONObject json = array.getJSONObject(i);
							// Groups without members_count are skipped, but the position still
							// comes from i, so stored positions can have gaps while keeping API
							// order.
							if(json.has("members_count"))
							{
								HashMap<String, String> item = new HashMap<>();
								ContentValues contentValues = new ContentValues();

								// The member count and three Russian word forms go to VK.plural to
								// build the subtitle.
								String text = VK.plural(json.getInt("members_count"), new String[]{"участник", "участника", "участников"});

								item.put("photo", json.getString("photo_100"));
								item.put("id", json.getInt("id")+"");
								item.put("name", json.getString("name"));
								item.put("text", text);
								item.put("type", "group");

								result.add(item);



								contentValues.put("id", json.getInt("id"));
								contentValues.put("photo", json.getString("photo_100"));
								contentValues.put("name", json.getString("name"));
								contentValues.put("text", text);
								// is_admin is stored so that code 31 can select admin groups from
								// the cache.
								contentValues.put("admin", json.getInt("is_admin"));
								contentValues.put("position", (i+1));

								if(method[0] == 30) db.insert("groups", null, contentValues);
							}
						}
					} catch (VKException e) { publishProgress(new Object[][]{{0, e}}); result = null;}
					  catch (JSONException e){ publishProgress(new Object[][]{{0, new VKException(4).setErrorText("POYEHAVSHIY #10 ("+e+")")}}); result = null; }
				}
				cursor2.close();
			break;



			// Избранное
			case 61:
				// The execute code takes the ids of up to 50 favourite users and fetches their
				// profiles in the same request.
				post.add(new BasicNameValuePair("code", "return API.users.get({\"user_ids\":API.fave.getUsers({\"count\":50}).items@.id,\"fields\":\"photo_100,city,status\"});"));

				try{
					JSONArray array = VK.api("execute", post).getJSONArray("response");

					for(int i = 0; i < array.length(); i++)
					{
						JSONObject json = array.getJSONObject(i);
						HashMap<String, String> item = new HashMap<>();

						// Same subtitle rule as the friends list.
						String text = "id"+json.getInt("id");
						try{
							if(json.getString("status").equals("")){
								if(json.has("city")){ text = json.getJSONObject("city").getString("title"); }
								else{ text = "id"+json.getInt("id"); }
							}
							else{ text = json.getString("status"); }
						}catch (Exception e){}

						item.put("photo", json.getString("photo_100"));
						item.put("id", json.getInt("id")+"");
						item.put("name", json.getString("first_name")+" "+json.getString("last_name"));
						item.put("text", text);
						item.put("type", "user");

						result.add(item);
					}
				} catch (JSONException e) { publishProgress(new Object[][]{{0, new VKException(4).setErrorText("POYEHAVSHIY #20002 ("+e+")")}}); result = null; }
				  catch (VKException e){ publishProgress(new Object[][]{{0, e}}); result = null; }
			break;
		}


		// null means a failure that was already reported; an empty list means the source returned
		// nothing.
		return result;
	}





	protected void onPostExecute (final ArrayList<HashMap<String, String>> result) // Основной поток
	{
		super.onPostExecute(result);
		// The previous list's filter goes, so typing filters this list alone.
		search.removeTextChangedListener((TextWatcher) search.getTag());
		// Both the task's database and VK's are closed here, so nothing after this point may query
		// them.
		db.close(); VK.closeDB();

		progressBar.setVisibility(View.GONE);
		if(swipeRefreshLayout.isRefreshing()){ swipeRefreshLayout.setRefreshing(false); }

		// Failure and an empty list both show the no-data view; the old watcher has been removed,
		// so no filter is attached in this case.
		if(result == null || result.size() == 0){ noData.setVisibility(View.VISIBLE); listView.setVisibility(View.GONE); }
		else
		{
			noData.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			listView.setAdapter(new SetView(result));
			// A click passes the row's id and its whole map to the activity, so context must be a
			// MyActivity.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
				{
					((MyActivity) context).setUser(result.get(position).get("id"), result.get(position));
				}
			});



			// The field keeps this watcher in its tag, so the next load removes it.
			TextWatcher filter = new TextWatcher()
			{
				public void beforeTextChanged(CharSequence s, int start, int count, int after){}

				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// Each change rebuilds the list from the full result, not from the last
					// filtered list, so deleting characters brings items back.
					final ArrayList<HashMap<String, String>> newResult = new ArrayList<>();

					for(int i = 0; i < result.size(); i++)
					{
						HashMap<String, String> item = result.get(i);

						String name = item.get("name").toLowerCase(), q = (s+"").toLowerCase();
						// Both sides are lowercased and lastIndexOf above -1 means the query
						// occurs anywhere in the name, so an empty query keeps every item; "Anna"
						// matches the query "NN".
						if(name.lastIndexOf(q) > -1){ newResult.add(item); }
					}

					if(newResult.size() == 0){ noData.setVisibility(View.VISIBLE); listView.setVisibility(View.GONE); }
					else
					{
						noData.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						listView.setAdapter(new SetView(newResult));
						// A new click listener reads newResult, because positions now refer to the
						// filtered list.
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{
							public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
							{
								((MyActivity) context).setUser(newResult.get(position).get("id"), newResult.get(position));
							}
						});
					}
				}
				public void afterTextChanged(Editable s){}
			};
			search.addTextChangedListener(filter);
			search.setTag(filter);
		}
	}







	/**
	 * Adapter over one list of item maps that inflates item_page rows and reuses recycled ones.
	 */
	class SetView extends BaseAdapter
	{
		ArrayList<HashMap<String, String>> result = new ArrayList<>();
		public SetView(final ArrayList<HashMap<String, String>> _result)
		{
			result = _result;
		}

		public int getCount()           { return result.size(); }
		public Object getItem(int position) { return result.get(position); }
		/**
		 * Every row reports id 0; clicks are resolved by position instead.
		 */
		public long getItemId(int position) { return 0; }

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Only a null convertView is inflated; a recycled row keeps its old views, so each
			// field must be set again on every call.
			if(convertView == null){ convertView = layoutInflater.inflate(R.layout.item_page, parent, false); }

			HashMap<String, String> item = (HashMap<String, String>) getItem(position);
			// Picasso loads the photo URL asynchronously with a round transform and shows
			// ic_no_photo until the image arrives.
			Picasso.with(context).load(item.get("photo")).transform(new RoundImage()).placeholder(R.drawable.ic_no_photo).into((ImageView) convertView.findViewById(R.id.pagePhoto));
			((TextView) convertView.findViewById(R.id.pageTitle)).setText(item.get("name"));
			((TextView) convertView.findViewById(R.id.pageText)).setText(item.get("text"));

			return convertView;
		}
	}
}
