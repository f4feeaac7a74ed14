/*
 * Builds the authorize address from the "oauth" preference, adding the messages scope when the
 * "mail" extra is set, and loads it in a WebView. The WebView follows every page on its own until
 * the navigation that reaches the redirect page with a token. That navigation is intercepted, read
 * and saved, and then the screen closes.
 */
package saving.vk.kontakto;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The login screen: VK's sign-in page in a WebView. The redirect with the token stores token, id,
 * login and im (messages right, asked for with the "mail" extra), then Profile loads the account.
 */
public class VKLogin extends Activity {

    private static final String CLIENT_ID = "0000000";
    private static final String REDIRECT = "https://oauth.vk.com/blank.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean mail = getIntent().getBooleanExtra("mail", false);
        // "cache" comes from logout: the old account's cookies must not sign it in again
        if (getIntent().getBooleanExtra("cache", false)) CookieManager.getInstance().removeAllCookie();
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Other pages, and the redirect page without a token, load normally inside the
                // WebView.
                if (!url.startsWith(REDIRECT) || !url.contains("access_token=")) return false;
                // The token arrives in the fragment, which getQueryParameter ignores. Swapping '#'
                // for '?' turns "blank.html#access_token=abc&user_id=1" into a query it can read.
                Uri answer = Uri.parse(url.replace('#', '?'));
                getSharedPreferences("app", MODE_PRIVATE).edit()
                        .putString("token", answer.getQueryParameter("access_token"))
                        .putInt("id", Integer.parseInt(answer.getQueryParameter("user_id")))
                        .putBoolean("login", true)
                        .putBoolean("im", mail)
                        .commit();
                // Runs after the commit, so the new token and id are already stored when Profile
                // starts.
                new Profile(VKLogin.this).execute();
                finish();
                return true;
            }
        });
        // The "oauth" preference can replace the authorize address. The whole scope list is
        // URL-encoded as one parameter value.
        webView.loadUrl(getSharedPreferences("app", MODE_PRIVATE).getString("oauth", "https://oauth.vk.com/authorize")
                + "?client_id=" + CLIENT_ID + "&display=mobile&response_type=token&v=5.34"
                + "&scope=" + Uri.encode("friends,photos,audio,status,wall,groups,offline" + (mail ? ",messages" : ""))
                + "&redirect_uri=" + Uri.encode(REDIRECT));
    }
}
