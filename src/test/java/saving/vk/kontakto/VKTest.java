/*
 * Calls VK directly with the Robolectric application as context and checks what comes back. The
 * token and the "api" address are written to prefs before the calls. params builds each call's
 * name-value list, and failure captures the VKException a call is expected to throw. Other tests
 * check the audio of a post and its repost, plural forms, and a row passed to setDir showing up in
 * section 11.
 */
package saving.vk.kontakto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class VKTest extends AppTest {

    /**
     * A new instance on each call. errorAnswers keeps one instance across three calls and expects
     * each call to read the token and "api" values stored just before it.
     */
    private VK vk() {
        return new VK(RuntimeEnvironment.getApplication());
    }

    private static List<NameValuePair> params(String... pairs) {
        List<NameValuePair> list = new ArrayList<>();
        // Names and values alternate. An odd count makes the last pairs[i + 1] throw, and no
        // arguments give an empty list.
        for (int i = 0; i < pairs.length; i += 2) list.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
        return list;
    }

    private static VKException failure(VK vk, String method, List<NameValuePair> params) {
        try {
            vk.api(method, params);
        } catch (VKException e) {
            return e;
        }
        // Reached only when no VKException was thrown; fail throws, so the null below is never
        // returned.
        fail("no VKException");
        return null;
    }

    @Test
    public void myMusicListsTheAccountsTracks() {
        MyActivity activity = open(1);
        assertEquals(Arrays.asList("Кино - Группа крови", "Queen - Bohemian Rhapsody", "Daft Punk - Get Lucky"), rows(list(activity)));
    }

    @Test
    public void errorAnswersAndNetworkFailuresBecomeVKExceptions() throws Exception {
        VK vk = vk();
        prefs().edit().putString("token", "wrong").commit();
        VKException badToken = failure(vk, "audio.get", params());
        assertEquals(5, (int) badToken.getId());
        assertEquals("User authorization failed: invalid access_token.", badToken.getErrorText());

        prefs().edit().putString("token", TOKEN).commit();
        // With a valid token, asking for owner 4's audio is expected to give error id 201.
        assertEquals(201, (int) failure(vk, "audio.get", params("owner_id", "4")).getId());

        prefs().edit().putString("api", "http://127.0.0.1:9/method/").commit();
        // An address that cannot be reached is expected to come back as this message inside a
        // VKException, not as a raw network exception.
        assertEquals("Вконтакте временно недоступен", failure(vk, "audio.get", params()).getErrorText());
    }

    @Test
    public void audioOfAPostAndItsRepost() throws Throwable {
        prefs().edit().putString("token", TOKEN).commit();
        VK vk = vk();
        JSONObject post = vk.api("wall.getById", params("posts", "-10_8")).getJSONArray("response").getJSONObject(0);
        List<String> tracks = new ArrayList<>();
        // Each track is keyed as owner_id_id followed by the title; the second has owner -11 and
        // comes from the repost.
        for (java.util.HashMap<String, String> track : vk.getAudioAttach(post)) tracks.add(track.get("owner_id") + "_" + track.get("id") + " " + track.get("title"));
        assertEquals(Arrays.asList("-10_1002 Smells Like Teen Spirit", "-11_1101 What a Wonderful World"), tracks);
    }

    @Test
    public void pluralForms() {
        // The expected strings follow the Russian rule: 1 and 21 take the first form, 3 the
        // second, and 5 the third. Numbers ending in 11 to 14 are exceptions, so 11 and 12 also
        // take the third form.
        String[] forms = {"песня", "песни", "песен"};
        VK vk = vk();
        assertEquals("1 песня", vk.plural(1, forms));
        assertEquals("21 песня", vk.plural(21, forms));
        assertEquals("3 песни", vk.plural(3, forms));
        assertEquals("5 песен", vk.plural(5, forms));
        assertEquals("11 песен", vk.plural(11, forms));
        assertEquals("12 песен", vk.plural(12, forms));
    }

    @Test
    public void setDirPutsACachedTrackInTheDownloadedSection() {
        SQLiteDatabase db = new Sql(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Both rows are written alike with save set to 1, so only the setDir call below tells them
        // apart.
        for (int id : new int[]{101, 102}) {
            ContentValues track = new ContentValues();
            track.put("id", id);
            track.put("owner_id", "1");
            track.put("duration", 200);
            track.put("save", 1);
            track.put("title", "t" + id);
            track.put("artist", "a" + id);
            track.put("position", id);
            db.insert("audios", null, track);
        }
        db.close();
        vk().setDir("/sdcard/Music/t102.mp3", "102");
        // Only 102, the id passed to setDir, is expected in section 11, shown as artist then
        // title.
        assertEquals(Arrays.asList("a102 - t102"), rows(list(open(11))));
    }
}
