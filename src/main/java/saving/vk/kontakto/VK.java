/*
 * Sends VK API calls as form-encoded POSTs that carry the saved token and a fixed version. Network
 * failures and VK error answers both become a VKException, which error() later shows on the UI
 * thread. Each instance opens its own writable database, and the caller must close it with closeDB
 * once finished; setDir and deleteAudio change the cached audios table through that handle. The
 * remaining helpers keep no state: attachment parsing, Russian plurals, transliteration, sizes,
 * bit rates and the "downloaded" notification.
 */
package saving.vk.kontakto;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
 * The VK API client: posts a method's params with the stored token, turns an error answer into a
 * VKException, and keeps the helpers the lists and downloads share (attachments, plurals, file
 * names, the "downloaded" notification and the cached tracks' download marks).
 */
public class VK {

    /**
     * Sent as "v" on every call, so answers arrive in this version's shape.
     */
    private static final String API_VERSION = "5.34";

    private Context context;
    private SharedPreferences share;
    private SQLiteDatabase db;

    /**
     * The database opens at once, so every VK created must later get closeDB.
     */
    public VK(Context _context) {
        context = _context;
        share = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        db = new Sql(context).getWritableDatabase();
    }

    /**
     * The address comes from the "app" preference "api", VK's own method address by default.
     */
    public JSONObject api(String method, List<NameValuePair> params) throws VKException {
        JSONObject json;
        try {
            // Copies the caller's list, so the token and version never end up in it.
            List<NameValuePair> post = new ArrayList<>(params);
            // With no saved token, an empty value is sent.
            post.add(new BasicNameValuePair("access_token", share.getString("token", "")));
            post.add(new BasicNameValuePair("v", API_VERSION));
            // Builds the form body as name=value pairs joined by '&', with each side URL-encoded
            // in UTF-8, e.g. "lyrics_id=7&access_token=...&v=5.34".
            StringBuilder body = new StringBuilder();
            for (NameValuePair pair : post) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            // The "api" preference can replace the base address, which lets the tests aim calls at
            // a local server. The method name is appended, e.g. ".../method/audio.getById".
            HttpURLConnection connection = (HttpURLConnection) new URL(share.getString("api", "https://api.vk.com/method/") + method).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The buffer is never empty, so read returns -1 only at end of stream, and that ends
            // the loop.
            for (int n; (n = in.read(buffer)) > 0; ) answer.write(buffer, 0, n);
            in.close();
            json = new JSONObject(answer.toString("UTF-8"));
        } catch (Exception e) {
            throw new VKException(0).setErrorText("Вконтакте временно недоступен");
        }
        // A well-formed answer can still hold an "error" object. Only then is the exception
        // thrown, carrying VK's code and message.
        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            VKException exception = new VKException(error.optInt("error_code")).setErrorText(error.optString("error_msg"));
            // Captcha image and sid, or a redirect address, travel with the exception so the
            // catching code can act on them.
            if (error.has("captcha_sid")) exception.setCaptcha(error.optString("captcha_img"), error.optString("captcha_sid"));
            if (error.has("redirect_uri")) exception.setRedirectUrl(error.optString("redirect_uri"));
            throw exception;
        }
        return json;
    }

    /**
     * Shows the error; a bad token (5) also sends the user to login again.
     */
    public void error(VKException e) {
        // Toast needs the UI thread; the tasks call this from onProgressUpdate.
        Toast.makeText(context, e.getErrorText(), Toast.LENGTH_LONG).show();
        // Code 5 clears the login flag before VKLogin opens, so the stored token is no longer
        // treated as signed in.
        if (e.getId() == 5) {
            share.edit().putBoolean("login", false).commit();
            context.startActivity(new Intent(context, VKLogin.class));
        }
    }

    public void closeDB() {
        db.close();
    }

    /**
     * The audio attachments of a post or message, with those of its reposts and forwarded
     * messages, as the track maps that UserAudio shows.
     */
    public ArrayList<HashMap<String, String>> getAudioAttach(JSONObject post) throws JSONException {
        // The post's own attachments come first, then those of each repost and each forwarded
        // message in order, depth first.
        ArrayList<HashMap<String, String>> result = new ArrayList<>();
        JSONArray attachments = post.optJSONArray("attachments");
        for (int i = 0; attachments != null && i < attachments.length(); i++) {
            JSONObject audio = attachments.getJSONObject(i).optJSONObject("audio");
            if (audio == null) continue;
            HashMap<String, String> audioMap = new HashMap<>();
            // A missing id, owner_id, duration, title or artist throws JSONException and drops the
            // whole result. A missing genre_id becomes "999", a missing lyrics_id becomes "1", and
            // url is left out when absent.
            audioMap.put("id", audio.getInt("id") + "");
            audioMap.put("owner_id", audio.getInt("owner_id") + "");
            audioMap.put("duration", audio.getInt("duration") + "");
            audioMap.put("save", "1");
            audioMap.put("genre_id", audio.optInt("genre_id", 999) + "");
            if (audio.has("url")) audioMap.put("url", audio.getString("url"));
            audioMap.put("lyrics_id", audio.optInt("lyrics_id", 1) + "");
            audioMap.put("title", audio.getString("title"));
            audioMap.put("artist", audio.getString("artist"));
            result.add(audioMap);
        }
        // Recursion follows both kinds of nesting, so a forwarded message that holds a repost is
        // reached too.
        for (String nested : new String[]{"copy_history", "fwd_messages"}) {
            JSONArray posts = post.optJSONArray(nested);
            for (int i = 0; posts != null && i < posts.length(); i++) {
                result.addAll(getAudioAttach(posts.getJSONObject(i)));
            }
        }
        return result;
    }

    /**
     * forms are for 1, 2 and 5: plural(3, {"песня","песни","песен"}) gives "3 песни".
     */
    public String plural(int count, String[] forms) {
        // Only the last two digits count. 21 takes form 0, 3 takes form 1, 11 takes form 2, and
        // 112 becomes 12, which takes form 2; negative counts use their absolute value.
        int n = Math.abs(count) % 100;
        int form = (n % 10 == 1 && n != 11) ? 0 : (n % 10 >= 2 && n % 10 <= 4 && (n < 12 || n > 14)) ? 1 : 2;
        return count + " " + forms[form];
    }

    public String toTranslit(String text) {
        String cyrillic = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
        // Each entry lines up with the letter at the same index above. ъ and ь map to nothing, and
        // ё maps to "e".
        String[] latin = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "h", "ts", "ch", "sh", "sch", "", "y", "", "e", "yu", "ya"};
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            // The lookup uses the lower-case letter, so both cases share one table. Characters not
            // in the table pass through unchanged.
            int index = cyrillic.indexOf(Character.toLowerCase(c));
            if (index < 0) {
                result.append(c);
            } else if (Character.isUpperCase(c) && latin[index].length() > 0) {
                result.append(Character.toUpperCase(latin[index].charAt(0))).append(latin[index].substring(1));
            } else {
                result.append(latin[index]);
            }
        }
        return result.toString();
    }

    /**
     * A "downloaded" notification; tapping it opens the file in a player.
     */
    public void goNotification(String title, String path) {
        // The file's URI is the intent's data. That keeps each file's PendingIntent distinct even
        // though all of them use request code 0.
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(path)), "audio/mp3");
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        // The notification id is path.hashCode(). The same file again replaces its notification,
        // while other files add notifications of their own.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Загружено")
                .setContentText(title)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(path.hashCode(), builder.build());
    }

    /**
     * Marks the cached track downloaded (save = 100), so that the downloaded section lists it.
     */
    public void setDir(String path, String audioId) {
        // Writes the file path and save 100 to the row with this id. If no row has that id,
        // nothing changes.
        ContentValues contentValues = new ContentValues();
        contentValues.put("dir", path);
        contentValues.put("save", 100);
        db.update("audios", contentValues, "id = ?", new String[]{audioId});
    }

    public void deleteAudio(String audioId) {
        db.delete("audios", "id = ?", new String[]{audioId});
    }

    public String sizeParse(long bytes) {
        // Under 1024 bytes the size shows as whole bytes. Above that it shows one decimal in the
        // default locale's format, so 1536 gives 1.5 КБ and 4560000 gives 4.3 МБ.
        if (bytes < 1024) return bytes + " Б";
        if (bytes < 1024 * 1024) return String.format("%.1f КБ", bytes / 1024f);
        return String.format("%.1f МБ", bytes / (1024f * 1024f));
    }

    public String getBitRate(long size, int seconds) {
        // Integer math truncates. 4560000 bytes over 285 s gives 36480000 bits, divided by 285 is
        // 128000, then 128 кбит/с. seconds must be above 0, because 0 throws ArithmeticException.
        return (size * 8 / seconds / 1000) + " кбит/с";
    }

    public boolean checkApp(String packageName) {
        try {
            // The lookup succeeds only for an installed package; NameNotFoundException means the
            // package is absent.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
