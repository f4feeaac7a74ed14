/*
 * Checks the settings list reached by open(12), the bar colours and the ad banner. A row is tapped
 * by index and an item of the resulting dialog is clicked through choose. The test then compares
 * the stored preference, the row's description and any started intent. The folder test goes on to
 * run a real download into the chosen folder and finds the track in section 11.
 */
package saving.vk.kontakto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SettingsTest extends AppTest {

    /**
     * Builds the row view afresh with getView, so the description reflects the adapter's state at
     * the moment of the call.
     */
    private static String description(MyActivity activity, int row) {
        return ((TextView) list(activity).getAdapter().getView(row, null, list(activity)).findViewById(R.id.settingDesc)).getText().toString();
    }

    /**
     * Clicks an item of the most recent alert dialog, so it must directly follow the tap that
     * opened that dialog.
     */
    private static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void colourRecoloursTheBars() {
        MyActivity activity = open(12);
        tap(activity, 0);
        ListView swatches = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.globalist);
        // Swatch 13 is expected to store "#3F51B5" for the action bar and "#283593" for the status
        // bar, and both bars take those colours at once.
        shadowOf(swatches).performItemClick(13);
        assertEquals("#3F51B5", prefs().getString("actionBarColor", null));
        assertEquals("#283593", prefs().getString("statusBarColor", null));
        // The cast holds only while the action bar's background is a ColorDrawable.
        assertEquals(Color.parseColor("#3F51B5"), ((ColorDrawable) activity.findViewById(R.id.actionBar).getBackground()).getColor());
        assertEquals(Color.parseColor("#283593"), activity.getWindow().getStatusBarColor());
        // Rebuilding rows 13 and 0 shows that only the chosen swatch carries the visible
        // R.id.selected marker.
        assertEquals(View.VISIBLE, swatches.getAdapter().getView(13, null, swatches).findViewById(R.id.selected).getVisibility());
        assertEquals(View.GONE, swatches.getAdapter().getView(0, null, swatches).findViewById(R.id.selected).getVisibility());
    }

    @Test
    public void firstLaunchPicksAColourPairForBothBars() {
        // There is no open call here: setup alone must write a colour pair, whatever values it
        // picks.
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        String status = prefs().getString("statusBarColor", null);
        // parseColor throws on null, so a missing "statusBarColor" also fails here.
        assertEquals(Color.parseColor(status), activity.getWindow().getStatusBarColor());
        assertTrue(prefs().getString("actionBarColor", "").startsWith("#"));
    }

    @Test
    public void folderChoiceIsWhereTheNextDownloadGoes() {
        // The folder is created before the activity so that the folder dialog lists it among its
        // items.
        new File(Environment.getExternalStorageDirectory(), "Music").mkdirs();
        MyActivity activity = open(1);
        drawer(activity, 12);
        tap(activity, 1);
        AlertDialog root = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(root).getItems();
        // indexOf gives -1 when "Music" is not listed, and choose(-1) then fails.
        int music = java.util.Arrays.asList(items).indexOf("Music");
        choose(music);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The folder is stored later than the click, so the test waits for the "dir" key before
        // reading it.
        idleUntil(() -> prefs().contains("dir"));
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music");
        assertEquals(folder.getAbsolutePath(), prefs().getString("dir", null));
        assertEquals("Папка выбрана", ShadowToast.getTextOfLatestToast());
        assertEquals(folder.getAbsolutePath(), description(activity, 1));

        // The downloader is committed before the download starts, so the download runs with choice
        // 3.
        prefs().edit().putInt("downloader", 3).commit();
        new DownLoad(activity, "1_101");
        // The file name is the Latin form of the row text with '+' for each space. The wait ends
        // only when the file holds exactly 285 * 16000 bytes and the done toast has appeared.
        idleUntil(() -> new File(folder, "Kino+-+Gruppa+krovi.mp3").length() == 285 * 16000 && "Файл загружен".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(java.util.Arrays.asList("Кино - Группа крови"), rows(list(open(11))));
    }

    @Test
    public void downloaderChoice() {
        MyActivity activity = open(12);
        tap(activity, 2);
        // Item 3 stores 3, and the description then names that downloader.
        choose(3);
        assertEquals(3, prefs().getInt("downloader", 0));
        assertEquals("Загрузчик ОКНО", description(activity, 2));
    }

    @Test
    public void theVkPlayerNeedsTheVkApp() {
        MyActivity activity = open(12);
        tap(activity, 3);
        // Without the VK app installed, item 0 shows a toast, starts a market intent for the app
        // and leaves "player" at 3.
        choose(0);
        assertEquals("Установите приложения ВКонтакте", ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.vkontakte.android", nextStarted().getDataString());
        assertEquals(3, prefs().getInt("player", 3));

        PackageInfo vkApp = new PackageInfo();
        vkApp.packageName = "com.vkontakte.android";
        shadowOf(activity.getPackageManager()).installPackage(vkApp);
        tap(activity, 3);
        choose(0);
        // Once the package is installed, item 0 stores 1 and item 1 stores 3, so the item index
        // and the stored value differ.
        assertEquals(1, prefs().getInt("player", 3));
        assertEquals("Вконтактовский (VK.com)", description(activity, 3));
        tap(activity, 3);
        choose(1);
        // The default of 1 differs from the expected 3, so this passes only if 3 was written.
        assertEquals(3, prefs().getInt("player", 1));
    }

    @Test
    public void linkRows() {
        MyActivity activity = open(12);
        // Each of rows 4 to 6 starts one intent, and nextStarted reads them back in order.
        tap(activity, 4);
        assertEquals("vkontakte://vk.com/public00000000", nextStarted().getDataString());
        tap(activity, 5);
        assertEquals("http://site.example/", nextStarted().getDataString());
        tap(activity, 6);
        assertEquals("vkontakte://vk.com/topic-00000000_00000000", nextStarted().getDataString());
    }

    @Test
    public void aFailedBannerAsksForNewAds() {
        MyActivity activity = open(1);
        View banner = activity.findViewById(R.id.actionAds);
        // The banner's listener is read from its private "adListener" field.
        AdListener listener = ReflectionHelpers.getField(banner, "adListener");
        listener.onAdFailedToLoad(3);
        // Waiting for a different listener object shows that the failure led to a new listener
        // being set.
        idleUntil(() -> ReflectionHelpers.getField(banner, "adListener") != listener);
        assertNotSame(listener, ReflectionHelpers.getField(banner, "adListener"));
        // A fresh goAds on this activity is expected to leave the banner GONE.
        new goAds(activity);
        assertEquals(View.GONE, banner.getVisibility());
    }
}
