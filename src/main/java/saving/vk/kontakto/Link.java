/*
 * Turns a link into a user, group or wall post and opens it. The constructor shows a spinner
 * dialog at once, so it must run on the UI thread. doInBackground reduces the input to its last
 * path segment and matches a wall post pattern locally. If that fails, it resolves the name with a
 * VKScript execute call. onPostExecute dismisses the dialog and, by the result's type, calls
 * setUser or setPost on MyActivity, or shows an invalid-link toast on null.
 */
package saving.vk.kontakto;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The input is params[0]. The result map uses the keys id, name, text, photo and type, or is null
 * when the link could not be resolved.
 */
public class Link extends AsyncTask<String, VKException, HashMap<String, String>> {
    private ProgressDialog progressDialog;
    private Context context;
    private VK VK;

    public Link(Context _context) {
        context = _context;
        // The dialog is shown before execute and dismissed in onPostExecute on every path, null
        // result included.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Проверка..."); // диалог
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        VK = new VK(context);
    }

    @Override
    protected void onProgressUpdate(VKException... error) {
        new goAds(context);
        VK.error(error[0]);
    }

    @Override
    protected HashMap<String, String> doInBackground(String... params) {
        try {
            String link = params[0];
            // A full URL is reduced to its path, for example "/id999/books". Input that is not a
            // URL is kept as it is.
            try { link = new URL(params[0]).getPath(); } catch (MalformedURLException ignore) {}
            String url = link;
            try{
                String[] links = url.split("/"); // берём последнюю часть пути, пример: /id999/books -> books
                link = links[links.length - 1];
                // For "/abc/" split drops the trailing empty string, giving "abc". For "/" split
                // yields an empty array, so links[-1] throws and the catch keeps "/".
                if(link==null) link = url;
            }catch(Exception ignore){link = url;}
            // find, not matches, so the pattern may sit anywhere in the segment. The owner may be
            // negative: "wall-12_34" gives id "-12_34". Both numbers are needed; "wall_" is resolved
            // as a name.
            Matcher getInfoLink = Pattern.compile("(wall)(-?[0-9]+)_([0-9]+)").matcher(link); // ссылка на запись - wall и цифры
            HashMap<String, String> result = new HashMap<>();
            if (getInfoLink.find()) {
                // For the segment "wall-12_34" this stores id "-12_34"; onPostExecute later splits
                // it at the underscore.
                result.put("id", getInfoLink.group(2) + "_" + getInfoLink.group(3)); // id владельца _ id записи
                result.put("name", "Запись на стене"); // имя
                result.put("text", params[0]); // текст
                // Wall posts get a fixed placeholder photo and need no network call.
                result.put("photo", "http://vk.com/images/dquestion_c.gif");
                result.put("type", "post");
                return result;
            }
            List<NameValuePair> post = new ArrayList<>();
            // VKScript: определяем, пользователь это или группа, и получаем данные
            post.add(new BasicNameValuePair(
                    "code",
                    "var name = \""+link.replace("\\", "\\\\").replace("\"", "\\\"")+"\";" +
                            "var api = API.utils.resolveScreenName({\"screen_name\":name});" +
                            "if (api.type==\"user\") {" +
                            "var user = API.users.get({\"user_ids\":name,\"fields\":\"photo_50\"})[0];" +
                            "return {\"id\":user.id,\"name\":user.first_name + \" \" + user.last_name,\"photo_50\":user.photo_50};" +
                            "} else if (api.type ==\"group\") {" +
                            "return API.groups.getById({\"group_ids\":api.object_id})[0];" +
                            "} else {" +
                            "return {\"oh\":\"no\"};" +
                            "}"
            ));
            JSONObject vk = VK.api("execute", post).getJSONObject("response");
            // The script's third branch returns an object without id, so a name that is neither a
            // user nor a group yields null.
            if(!vk.has("id")) return null;
            result.put("id", vk.getInt("id") + "");
            result.put("name", vk.getString("name"));
            result.put("text", params[0]);
            result.put("photo", vk.getString("photo_50"));
            // The user object built by the script has no type key, while the group object from
            // groups.getById carries one; that difference is what tells the two apart.
            result.put("type", vk.has("type") ? "group" : "user");
            return result;
        } catch(VKException error) {
            publishProgress(new VKException[] {error});
        } catch(JSONException ignored) {}
        return null;
    }

    @Override
    protected void onPostExecute(HashMap<String, String> res) {
        super.onPostExecute(res);
        progressDialog.dismiss();
        if(res == null) {
            Toast.makeText(context, "Неверная ссылка", Toast.LENGTH_LONG).show();
            new goAds(context);
        } else {
            String type = res.get("type"); // тип результата
            if("group".equals(type) || "user".equals(type)) {
                ((MyActivity)context).setUser(res.get("id"), res);
            } else if("post".equals(type)) {
                // An id of "-12_34" splits into owner "-12" and post "34".
                String[] info = res.get("id").split("_");
                ((MyActivity)context).setPost(info[0], info[1], res); // открываем
            }
        }
    }
}
