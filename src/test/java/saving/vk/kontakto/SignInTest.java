/*
 * Checks sign-in and sign-out across the main activity and the login screen. signInThrough fetches
 * the page the login WebView was given and hands the redirect target to the WebView's client. It
 * then builds the main activity from the intent that client started. The tests read what sign-in
 * stored in prefs and the database, how the messages section asks for a second sign-in, and what
 * logout and a refused token leave behind.
 */
package saving.vk.kontakto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {

    /** Shows the login screen for this intent and follows the stand-in's redirect, as a WebView would. */
    private static MyActivity signInThrough(Intent login) throws Exception {
        VKLogin screen = Robolectric.buildActivity(VKLogin.class, login).setup().get();
        WebView webView = (WebView) shadowOf(screen).getContentView();
        // Redirects are off so the Location header of the first response can be read and passed on
        // by hand.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        // The client must claim the redirect by returning true, and the login screen must finish.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location")));
        assertTrue(screen.isFinishing());
        Intent main = nextStarted();
        assertEquals(MyActivity.class.getName(), main.getComponent().getClassName());
        MyActivity activity = Robolectric.buildActivity(MyActivity.class, main).setup().get();
        // Returning only once the list has an adapter keeps callers from reading an unloaded list.
        idleUntil(() -> list(activity).getAdapter() != null);
        return activity;
    }

    private static ListView drawer(MyActivity activity) {
        return (ListView) activity.findViewById(R.id.lv_navigation_drawer);
    }

    @Test
    public void signInFromTheLauncherOpensTheMainScreen() throws Exception {
        Robolectric.buildActivity(MyActivity.class).setup();
        MyActivity main = signInThrough(nextStarted());
        assertTrue(prefs().getBoolean("login", false));
        // With a default of true, this passes only if "im" was stored as false, so a plain sign-in
        // leaves messages locked.
        assertFalse(prefs().getBoolean("im", true));
        assertEquals(ACCOUNT, prefs().getInt("id", 0));
        assertEquals("Иван Петров", prefs().getString("name", null));
        // The profiles table must hold at least one row, whose "wallpapers" column keeps the photo
        // address under base.
        Cursor profile = new Sql(main).getReadableDatabase().query("profiles", new String[]{"wallpapers"}, null, null, null, null, null);
        assertTrue(profile.moveToFirst());
        assertEquals(base + "/photo/03a9f4.png", profile.getString(0));
        ListView drawer = drawer(main);
        // Row 0 of the drawer is the header that shows the account name.
        assertEquals("Иван Петров", ((TextView) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.name)).getText().toString());
        assertEquals("Кино - Группа крови", rows(list(main)).get(0));
    }

    @Test
    public void messagesNeedTheirOwnSignIn() throws Exception {
        Robolectric.buildActivity(MyActivity.class).setup();
        MyActivity main = signInThrough(nextStarted());
        // With "im" false, drawer item 5 shows the toast and starts the login screen again with
        // the "mail" extra set.
        shadowOf(drawer(main)).performItemClick(5);
        assertEquals("Вам нужно дать доступ к личным сообщениям", ShadowToast.getTextOfLatestToast());
        Intent login = nextStarted();
        assertTrue(login.getBooleanExtra("mail", false));

        // Signing in through that intent sets "im", after which a fresh main activity opens the
        // messages list.
        signInThrough(login);
        assertTrue(prefs().getBoolean("im", false));
        MyActivity again = Robolectric.buildActivity(MyActivity.class).setup().get();
        shadowOf(drawer(again)).performItemClick(5);
        idleUntil(() -> list(again).getAdapter() != null);
        assertEquals("Музыкальная беседа", rows(list(again)).get(0));
    }

    @Test
    public void logoutClearsTheAccountAndOpensTheLoginScreen() {
        MyActivity main = open(12);
        // A cookie is set first, so the last check proves the login screen cleared it.
        CookieManager.getInstance().setCookie("https://oauth.vk.com", "remixsid=1");
        shadowOf(list(main)).performItemClick(7);
        // The token is expected to be the empty string rather than removed; the null default would
        // reveal a missing key.
        assertEquals("", prefs().getString("token", null));
        assertFalse(prefs().getBoolean("login", true));
        assertFalse(prefs().getBoolean("im", true));
        Intent login = nextStarted();
        // The login intent carries "cache" true, and setting up the login screen with it is what
        // clears the cookies.
        assertTrue(login.getBooleanExtra("cache", false));
        Robolectric.buildActivity(VKLogin.class, login).setup();
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void aBadTokenLeadsToLogin() {
        signIn();
        prefs().edit().putString("token", "expired").commit();
        MyActivity main = Robolectric.buildActivity(MyActivity.class).setup().get();
        Intent login = nextStarted();
        assertEquals(VKLogin.class.getName(), login.getComponent().getClassName());
        // The server's error text becomes the toast, "login" is cleared, and the main screen is
        // left showing its empty view.
        assertEquals("User authorization failed: invalid access_token.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("login", true));
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.noDate).getVisibility());
    }
}
