/*
 * Checks the actions in the menu that a tap on a track opens; action indices 0 to 6 are fixed by
 * their position in that menu. menu taps a row and clicks an action. dialog waits for the titled
 * dialog a task opens when it is done. refresh reloads the list by calling the pull-to-refresh
 * listener directly. Each test then checks a started intent, a toast, the audios table, a prefs
 * value or the reloaded rows.
 */
package saving.vk.kontakto;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class TrackMenuTest extends AppTest {

    /** Taps a track and picks an action of its menu. */
    private static void menu(MyActivity activity, int row, int action) {
        shadowOf(list(activity)).performItemClick(row);
        // This click relies on the track menu being the most recent alert dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    /** Waits for the dialog with this title that a task opens when it is done. */
    private static AlertDialog dialog(String title) {
        // String.valueOf turns a missing title into "null", so a dialog without a title never
        // matches and the wait keeps polling.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void waitForToast() {
        // Any toast ends the wait, so call it only when no toast has appeared earlier in the same
        // test.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    /** A pull to refresh. */
    private static void refresh(MyActivity activity) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        // Refreshing is switched on first so the wait below sees it end; otherwise isRefreshing
        // would already be false and the wait would return before the reload.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        idleUntil(() -> !swipe.isRefreshing());
    }

    @Test
    public void listenOpensTheTracksUrlAsAudio() {
        MyActivity activity = open(1);
        // Action 0 on row 0 starts a view intent of type audio/mp3 for that track's file under
        // base.
        menu(activity, 0, 0);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("audio/mp3", intent.getType());
        assertEquals(base + "/audio/1_101.mp3", intent.getDataString());
        // The play button of row 1 does the same for the next track, 1_102.
        list(activity).getAdapter().getView(1, null, list(activity)).findViewById(R.id.playButton).performClick();
        assertEquals(base + "/audio/1_102.mp3", nextStarted().getDataString());
    }

    @Test
    public void withoutAUrlTheTrackIsLookedUpById() {
        // Given only the id string, the player still builds the mp3 address under base.
        new standartPlayer(open(1)).execute("-10_1001");
        assertEquals(base + "/audio/-10_1001.mp3", nextStarted().getDataString());
    }

    @Test
    public void theVkPlayerFallsBackWhenTheAppIsMissing() {
        MyActivity activity = open(1);
        prefs().edit().putInt("player", 1).commit();
        // With checkActivities on, starting an activity that nothing resolves throws, and only the
        // generic audio intent below is registered.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent player = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(base + "/audio/1_101.mp3"), "audio/mp3");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "some.player";
        info.activityInfo.name = "Player";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(player, info);
        menu(activity, 0, 0);
        assertEquals(base + "/audio/1_101.mp3", nextStarted().getDataString());
        // The track opens through that generic intent and "player" falls back to 3.
        assertEquals(3, prefs().getInt("player", 0));
    }

    @Test
    public void searchByArtist() {
        MyActivity activity = open(2);
        tap(activity, 0);
        menu(activity, 1, 2);
        loaded(activity);
        assertEquals(asList("Miles Davis - So What"), rows(list(activity)));
        // Action 2 on row 1 searches by that track's artist, and "active" then holds 10, the same
        // value the drawer's search entry uses.
        assertEquals(10, (int) ReflectionHelpers.getField(activity, "active"));
    }

    @Test
    public void deleteOwnTrack() {
        MyActivity activity = open(1);
        // Row 2 is track 103, after 1_101 and 1_102 on rows 0 and 1; action 3 deletes it.
        menu(activity, 2, 3);
        waitForToast();
        assertEquals("Выполнено. Обновите информацию", ShadowToast.getTextOfLatestToast());
        SQLiteDatabase db = new Sql(activity).getReadableDatabase();
        Cursor cached = db.query("audios", null, "id = ?", new String[]{"103"}, null, null, null);
        // The cached row is gone before any refresh, so the delete also removes it from the audios
        // table.
        assertFalse(cached.moveToFirst());
        db.close();
        refresh(activity);
        assertEquals(asList("Кино - Группа крови", "Queen - Bohemian Rhapsody"), rows(list(activity)));
    }

    @Test
    public void addAnothersTrack() {
        MyActivity activity = open(2);
        tap(activity, 0);
        shadowOf(list(activity)).performItemClick(0);
        // On someone else's track, item 3 is "Добавить себе", the same slot that deletes on the
        // user's own track.
        assertEquals("Добавить себе", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[3].toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitForToast();
        drawer(activity, 1);
        assertEquals("Земфира - Искала", rows(list(activity)).get(0));
    }

    @Test
    public void info() {
        MyActivity activity = open(1);
        // Action 4 opens the info dialog, whose nine items are compared in order as strings.
        menu(activity, 0, 4);
        CharSequence[] items = shadowOf(dialog("Информация")).getItems();
        assertEquals(asList("Размер: 4.3 МБ", "Битрейд: 128 кбит/с", "Продолжительность: 04:45", "Ссылка: http://vk.com/audio1_101", "id: 101",
                "Прямая ссылка: " + base + "/audio/1_101.mp3", "Автор: Кино", "Название: Группа крови", "Показать текст аудиозаписи"), asList(items).stream().map(Object::toString).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void lyricsOrAWebSearch() {
        MyActivity activity = open(1);
        menu(activity, 1, 5);
        assertEquals("Is this the real life? Is this just fantasy?", shadowOf(dialog("Текст песни")).getMessage().toString());
        // On row 2 the same action 5 starts a web search for artist and title joined with '+';
        // startsWith allows the address to continue after that.
        menu(activity, 2, 5);
        assertTrue(nextStarted().getDataString().startsWith("https://www.google.com/#q=Daft+Punk+-+Get+Lucky"));
    }

    @Test
    public void edit() {
        MyActivity activity = open(1);
        // Action 6 opens the editor, and the positive button saves the new artist and title.
        menu(activity, 2, 6);
        AlertDialog editor = dialog("Редактировать");
        ((EditText) editor.findViewById(R.id.audio_artist)).setText("Daft Punk feat. Pharrell");
        ((EditText) editor.findViewById(R.id.audio_title)).setText("Get Lucky (Radio Edit)");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast();
        refresh(activity);
        // After the toast and a refresh, row 2 shows the edited text and keeps its place.
        assertEquals("Daft Punk feat. Pharrell - Get Lucky (Radio Edit)", rows(list(activity)).get(2));
    }
}
