/*
 * Runs the whole launch once and prints each screen instead of asserting. The main activity's
 * first started intent builds the login screen. The page that screen loaded is fetched here and
 * its redirect goes to the WebView client. The next started intent then builds the main screen,
 * whose title, drawer and list are printed.
 */
package saving.vk.kontakto;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (README): the phone's part only. Launches the launcher activity against the VK
 * stand-in, signs in through it, follows the activities that the app starts and prints each
 * screen. Not part of the test run: mvn -q test -Dtest=Start
 */
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        System.out.println("VK stand-in: " + base);
        Robolectric.buildActivity(MyActivity.class).setup();
        Intent login = nextStarted();
        VKLogin loginScreen = Robolectric.buildActivity(VKLogin.class, login).setup().get();
        WebView webView = (WebView) shadowOf(loginScreen).getContentView();
        // The URL last loaded into the WebView is the sign-in page fetched by hand below.
        String page = shadowOf(webView).getLastLoadedUrl();
        System.out.println("Login screen (" + login.getComponent().getShortClassName() + "): " + page);

        // Robolectric's WebView loads nothing: fetch the sign-in page and hand its redirect on.
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Redirects stay off so that the Location header holds the next address.
        connection.setInstanceFollowRedirects(false);
        String redirect = connection.getHeaderField("Location");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);

        MyActivity main = Robolectric.buildActivity(MyActivity.class, nextStarted()).setup().get();
        // Waiting until the progress bar is hidden means the list printed below has finished
        // loading.
        idleUntil(() -> main.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        ListView drawer = (ListView) main.findViewById(R.id.lv_navigation_drawer);
        // Row 0 is the drawer header, so the loop over entries starts at 1 and prints each item's
        // toString.
        View header = drawer.getAdapter().getView(0, null, drawer);
        System.out.println("Main screen: " + ((TextView) main.findViewById(R.id.menuTitle)).getText());
        System.out.println("Drawer: " + ((TextView) header.findViewById(R.id.name)).getText());
        for (int i = 1; i < drawer.getAdapter().getCount(); i++) System.out.println("  " + i + ". " + drawer.getAdapter().getItem(i));
        System.out.println("List:");
        for (String row : rows(list(main))) System.out.println("  " + row);
    }
}
