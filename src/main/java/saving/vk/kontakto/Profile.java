/*
 * Loads the signed-in user's profile after login and stores it locally, then opens the main
 * screen. One execute call returns the user, with photo_100, and up to 200 of their photos. The
 * most-liked photo, among those with a photo_604 size, becomes the wallpaper. The profile row for
 * that id is replaced in profiles, the name goes to the "app" preferences, and the audios, groups
 * and friends tables are emptied. onPostExecute closes the database, then starts MyActivity on
 * success or VKLogin after a toast on failure.
 */
package saving.vk.kontakto;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends AsyncTask<Void, VKException, Boolean> {

    private Context context;
    private VK VK;
    private SQLiteDatabase db;
    private SharedPreferences share;

    public Profile(Context _context) {
        context = _context;
        VK = new VK(context);
        db = new Sql(context).getWritableDatabase();
        // The "app" preferences supply the token written into the profile row and receive the
        // user's name.
        share = context.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    /**
     * Any exception thrown while handling the error is swallowed, so the task still reaches
     * onPostExecute.
     */
    @Override
    protected void onProgressUpdate(VKException... vk) {
        try {
            VK.error(vk[0]);
        } catch (Exception ignored) {}
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            List<NameValuePair> post = new ArrayList<>();
            // VKScript: профиль пользователя и его фотографии одним запросом
            post.add(new BasicNameValuePair(
                    "code",
                    "return {" +
                    "\"user\":API.users.get({\"fields\":\"photo_100\"})[0]," +
                            "\"photos\":API.photos.getAll({\"extended\":\"1\",\"count\":\"200\"})" +
                            "};"
            ));

            // The wallpaper starts as a fixed default image, which stays when no photo qualifies.
            JSONObject json = VK.api("execute", post); String wallpapers = "http://cs624320.vk.me/v624320002/bb02/4b5T2phOBuU.jpg";
            if(json != null && json.has("response")) {
                try {
                    JSONObject user = json.getJSONObject("response").getJSONObject("user");
                    JSONArray photos = json.getJSONObject("response").getJSONObject("photos").getJSONArray("items");
                    // A wallpaper is picked only with 4 or more photos, so 3 or fewer keep the
                    // default.
                    if( 3 < photos.length()) { // обои - фото с наибольшим числом лайков
                        // Starting at 0 with a strict greater-than means zero-like photos never
                        // replace the default and ties keep the earlier photo; for likes 2, 5, 5
                        // the first 5 wins.
                        int max = 0;
                        for (int i = 0; i < photos.length(); i++) {
                            JSONObject item = photos.getJSONObject(i);
                            if(item.has("photo_604")) {
                                int like = item.getJSONObject("likes").getInt("count");
                                if(like > max) {
                                    wallpapers = item.getString("photo_604");
                                    max = like;
                                }
                            }
                        }
                    }
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("id", user.getInt("id"));
                    contentValues.put("mail", 1);
                    contentValues.put("name", user.getString("first_name") + " " + user.getString("last_name"));
                    // commit writes synchronously, which is acceptable here because this runs off
                    // the UI thread.
                    share.edit().putString("name", contentValues.getAsString("name")).commit();
                    // The service's default camera picture is swapped for another fixed image; any
                    // real photo is kept.
                    contentValues.put("photo", (user.getString("photo_100").equals("http://vk.com/images/camera_100.gif") ? "http://cs624320.vk.me/v624320002/bb64/osHsWy1pf2I.jpg" : user.getString("photo_100")));
                    contentValues.put("token", share.getString("token", ""));
                    contentValues.put("wallpapers", wallpapers);
                    // Delete then insert leaves exactly one row per user id, even after repeated
                    // logins.
                    db.delete("profiles", "id = ?", new String[]{""+user.getInt("id")});
                    db.insert("profiles", null, contentValues);

                    // These three tables are emptied on every successful profile load.
                    db.execSQL("DELETE FROM audios");
                    db.execSQL("DELETE FROM groups");
                    db.execSQL("DELETE FROM friends");
                    return true;
                } catch (JSONException e) {}
            }
        } catch (VKException e) {
            publishProgress(new VKException[]{ e});
        }
        return false;
    }

    @Override
    protected void onPostExecute(final Boolean r) {
        super.onPostExecute(r);
        db.close();
        // r is never null, since doInBackground only returns true or false, so the unboxing is
        // sound.
        if(r) {
            context.startActivity(new Intent(context, MyActivity.class));
        } else {
            Toast.makeText(context, "Перезайдите", Toast.LENGTH_LONG).show();
            context.startActivity(new Intent(context, VKLogin.class));
        }
    }
}
