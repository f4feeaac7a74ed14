/*
 * Base for Robolectric tests that run the app against a local HTTP server from stubs/vk_server.py.
 * The server starts fresh before every test and is killed after it. Setup points the "api" and
 * "oauth" preferences at the server, and signIn fakes a stored login. The helpers drive
 * MyActivity's drawer, dropdown and list, then wait by pumping the main looper until the progress
 * bar hides, because the app's tasks run on real background threads.
 */
package saving.vk.kontakto;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Starts the VK stand-in server (stubs/vk_server.py) for each test and holds the phone's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The stand-in data's account and the token that it accepts with every right. */
    static final int ACCOUNT = 1;
    static final String TOKEN = "test-token";

    /**
     * The server's root address; expected track URLs are built from it, e.g. base +
     * "/audio/1_101.mp3".
     */
    protected String base;
    private Process server;

    @Before
    public void startServer() throws Exception {
        base = startStandIn();
        // Must follow startStandIn so this test's fresh port is used. App calls then go to base +
        // "/method/", and sign-in goes to base + "/authorize".
        prefs().edit().putString("api", base + "/method/").putString("oauth", base + "/authorize").commit();
    }

    @After
    public void stopServer() {
        // Kills the process, so no server outlives its test.
        server.destroy();
    }

    /** Starts stubs/vk_server.py on a free port and returns its address. */
    String startStandIn() throws Exception {
        // Port 0 asks the script for any free port. stderr is merged into stdout, so a startup
        // error appears as the first line.
        server = new ProcessBuilder("python3", new File("stubs/vk_server.py").getAbsolutePath(), "--port", "0").redirectErrorStream(true).start();
        // Blocks until the first output line. A null line becomes "null" through String.valueOf,
        // fails the match and fails the test with that text.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8")).readLine();
        Matcher address = Pattern.compile("http://127\\.0\\.0\\.1:\\d+").matcher(String.valueOf(line));
        if (!address.find()) fail("stand-in did not start: " + line);
        return address.group();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    /** The state that signing in leaves: token, id, login, messages right and the profile row. */
    static void signIn() {
        // The same keys VKLogin writes, with im true as if the messages right had been granted.
        prefs().edit().putString("token", TOKEN).putInt("id", ACCOUNT).putBoolean("login", true).putBoolean("im", true).commit();
        SQLiteDatabase db = new Sql(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues profile = new ContentValues();
        profile.put("id", ACCOUNT);
        profile.put("name", "Иван Петров");
        db.insert("profiles", null, profile);
        db.close();
    }

    /** A signed-in main screen on drawer section `active`, its first list loaded. */
    static MyActivity open(int active) {
        signIn();
        // Must be written before the activity is built, so the activity reads it at creation.
        prefs().edit().putInt("active", active).commit();
        // setup drives the activity through create to resume, which starts the section's first
        // load.
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        loaded(activity);
        return activity;
    }

    /** Runs the main looper until the condition holds (the background tasks run on real threads). */
    static void idleUntil(BooleanSupplier condition) {
        // Each wait gets 20 s. fail throws an AssertionError, and that ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first delivers posted results such as onPostExecute, and only then is the
            // condition checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // The short sleep gives background threads time to progress between looper passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The next activity that the app started, waiting for it. */
    static Intent nextStarted() {
        Intent[] next = new Intent[1];
        // The array slot lets the lambda hand out the intent it found. getNextStartedActivity
        // consumes each intent, so every call yields the next one.
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** What a list shows: "artist - title" for tracks, the name for people, groups and dialogs. */
    static List<String> rows(ListView listView) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = listView.getAdapter();
        // A list with no adapter yet yields an empty result.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            HashMap<String, String> item = (HashMap<String, String>) adapter.getItem(i);
            // Tracks are recognised by their "artist" key, giving rows like "Кино - Группа крови";
            // other rows use "name".
            rows.add(item.containsKey("artist") ? item.get("artist") + " - " + item.get("title") : item.get("name"));
        }
        return rows;
    }

    /** Taps a drawer row and waits for its list. */
    static void drawer(MyActivity activity, int row) {
        shadowOf((ListView) activity.findViewById(R.id.lv_navigation_drawer)).performItemClick(row);
        loaded(activity);
    }

    /** Picks an item of the section's dropdown (showSelect's popup menu) and waits for its list. */
    static void pick(MyActivity activity, int itemId) {
        // Reads the PopupMenu held by showSelect's click listener in its field val$menu, then
        // fires the chosen item as if the user had selected it.
        View.OnClickListener open = shadowOf(activity.findViewById(R.id.showSelect)).getOnClickListener();
        ((PopupMenu) ReflectionHelpers.getField(open, "val$menu")).getMenu().performIdentifierAction(itemId, 0);
        loaded(activity);
    }

    /** Taps a row of the main list and waits for what it loads. */
    static void tap(MyActivity activity, int row) {
        shadowOf(list(activity)).performItemClick(row);
        loaded(activity);
    }

    static void loaded(MyActivity activity) {
        // A hidden progress bar is taken as the end of loading. If the bar never became visible,
        // this returns at once.
        idleUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
    }

    static ListView list(MyActivity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }
}
