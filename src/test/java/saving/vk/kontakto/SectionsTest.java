/*
 * Drives the main activity's sections and checks what its list shows after each step. A test
 * starts with open and steers with pick, tap and drawer, then compares the row texts or the "text"
 * entries. The local helpers add typing into the link dialog and reading the empty view. Several
 * tests stop or start the server around these steps to check cached lists, failed loads and the
 * toasts shown instead. Every step reads the list the step before it left, so the order of calls
 * in a test is part of what it checks.
 */
package saving.vk.kontakto;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SectionsTest extends AppTest {

    /**
     * Collects the "text" entry of every adapter item in adapter order, so index i pairs with row
     * i. An item without that key adds null, and an item that is not a HashMap makes the cast
     * throw.
     */
    private static List<String> texts(MyActivity activity) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list(activity).getAdapter().getCount(); i++) texts.add(((HashMap<String, String>) list(activity).getAdapter().getItem(i)).get("text"));
        return texts;
    }

    private static void typeLink(MyActivity activity, String link) {
        // Drawer item 9 opens the dialog holding the R.id.link field, which the next line takes as
        // the latest alert dialog.
        shadowOf((ListView) activity.findViewById(R.id.lv_navigation_drawer)).performItemClick(9);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.link)).setText(link);
        // The negative button is the one that submits the link: after it, the tests expect either
        // the link's tracks in the list or a toast.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Waiting for the dialog to close means loaded is never reached while the dialog is still
        // up.
        idleUntil(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
        loaded(activity);
    }

    /**
     * Reads the visibility of R.id.noDate; the tests compare it with View.VISIBLE to show that
     * nothing was loaded or nothing matched.
     */
    private static int emptyView(MyActivity activity) {
        return activity.findViewById(R.id.noDate).getVisibility();
    }

    @Test
    public void myMusicWall() {
        MyActivity activity = open(1);
        pick(activity, 11);
        assertEquals(asList("Metallica - Nothing Else Matters", "Кино - Группа крови"), rows(list(activity)));
    }

    @Test
    public void friendsOnlineAndAFriendsMusic() {
        MyActivity activity = open(2);
        assertEquals(asList("Анна Смирнова", "Пётр Иванов", "Ольга Кузнецова"), rows(list(activity)));
        // Each text pairs by index with the name above it, so the third row's text is expected to
        // be "id4".
        assertEquals(asList("Слушаю музыку", "Санкт-Петербург", "id4"), texts(activity));
        pick(activity, 21);
        // Picking 21 keeps the first and third of the three rows and drops the middle one.
        assertEquals(asList("Анна Смирнова", "Ольга Кузнецова"), rows(list(activity)));
        // Row 0 here is counted within the narrowed list, not the original one.
        tap(activity, 0);
        assertEquals(asList("Земфира - Искала", "Miles Davis - So What"), rows(list(activity)));
        // The drawer keeps 14 entries after going into a row. Other tests click drawer entries by
        // fixed index, such as 9 for links, so adding or removing an entry shifts them.
        assertEquals(14, ((ListView) activity.findViewById(R.id.lv_navigation_drawer)).getAdapter().getCount());
    }

    @Test
    public void friendsComeFromTheCacheUntilARefresh() {
        open(2);
        // With the server stopped, the second open can show the names only if the first open's
        // result was kept somewhere that outlives the activity.
        stopServer();
        MyActivity again = open(2);
        assertEquals(asList("Анна Смирнова", "Пётр Иванов", "Ольга Кузнецова"), rows(list(again)));
    }

    @Test
    public void groupsManagedAndAGroupsMusic() {
        MyActivity activity = open(3);
        assertEquals(asList("Рок-клуб", "Джаз по вечерам", "Новости музыки"), rows(list(activity)));
        assertEquals(asList("1523 участника", "42 участника", "7801 участник"), texts(activity));
        pick(activity, 31);
        assertEquals(asList("Джаз по вечерам"), rows(list(activity)));
        pick(activity, 30);
        tap(activity, 0);
        assertEquals(asList("Metallica - Nothing Else Matters", "Nirvana - Smells Like Teen Spirit"), rows(list(activity)));
    }

    @Test
    public void allGroupsAfterTheManagedOnesWereLoadedFirst() throws Exception {
        // The server is down while section 3 first opens, so that first load fails.
        stopServer();
        MyActivity activity = open(3);
        startServer();
        // After the restart, picking 31 and then 30 must bring back all three groups; the failed
        // first load must not leave 30 empty.
        pick(activity, 31);
        pick(activity, 30);
        assertEquals(asList("Рок-клуб", "Джаз по вечерам", "Новости музыки"), rows(list(activity)));
    }

    @Test
    public void popularAndAGenre() {
        MyActivity activity = open(4);
        // Only the first three rows are compared, so the list may hold more; with fewer than three
        // rows, subList throws instead of the assertion failing.
        assertEquals(asList("Queen - Bohemian Rhapsody", "Metallica - Nothing Else Matters", "Daft Punk - Get Lucky"), rows(list(activity)).subList(0, 3));
        pick(activity, 401);
        assertEquals(asList("Queen - Bohemian Rhapsody", "Кино - Группа крови", "Сплин - Выхода нет"), rows(list(activity)));
    }

    @Test
    public void dialogsAndTheMusicOfAConversation() {
        MyActivity activity = open(5);
        assertEquals(asList("Музыкальная беседа", "Пётр Иванов", "Анна Смирнова"), rows(list(activity)));
        assertEquals(asList("Пересланные сообщения (2)", "Как дела?", "Музыка"), texts(activity));
        tap(activity, 0);
        assertEquals(asList("Сплин - Выхода нет", "Eminem - Lose Yourself"), rows(list(activity)));
        // The title is the fixed prefix followed by the tapped conversation's name.
        assertEquals("Переписка с Музыкальная беседа", ((TextView) activity.findViewById(R.id.topTitle)).getText().toString());
    }

    @Test
    public void bookmarksPostsPeopleAndLinks() {
        MyActivity activity = open(6);
        assertEquals(asList("Skrillex - Bangarang", "Земфира - Искала"), rows(list(activity)));
        pick(activity, 61);
        assertEquals(asList("Дмитрий Орлов"), rows(list(activity)));
        tap(activity, 0);
        assertEquals(asList("Сплин - Выхода нет"), rows(list(activity)));
        // Returning to section 6 through the drawer comes before picking 62, because the list is
        // still showing the person's music at this point.
        drawer(activity, 6);
        pick(activity, 62);
        assertEquals(asList("Рок-клуб", "Запись Рок-клуба", "Пропавшая страница"), rows(list(activity)));
        // Row 1 is a post whose tracks arrive after the tap returns, so the check waits for
        // exactly two rows.
        tap(activity, 1);
        idleUntil(() -> list(activity).getAdapter().getCount() == 2);
        assertEquals(asList("Nirvana - Smells Like Teen Spirit", "Louis Armstrong - What a Wonderful World"), rows(list(activity)));
    }

    @Test
    public void news() {
        // The same track is expected at the third and sixth places, so repeats across news items
        // stay as separate rows.
        assertEquals(asList("Skrillex - Bangarang", "Nirvana - Smells Like Teen Spirit", "Louis Armstrong - What a Wonderful World",
                "Земфира - Искала", "Metallica - Nothing Else Matters", "Louis Armstrong - What a Wonderful World"), rows(list(open(7))));
    }

    @Test
    public void recommendations() {
        assertEquals(asList("Земфира - Искала", "Miles Davis - So What", "Eminem - Lose Yourself"), rows(list(open(8))));
    }

    @Test
    public void downloadByLink() {
        MyActivity activity = open(1);
        // Each call reopens the link dialog on the same activity, and each link's result replaces
        // the previous one in the same list.
        typeLink(activity, "https://vk.com/wall-10_8");
        assertEquals(asList("Nirvana - Smells Like Teen Spirit", "Louis Armstrong - What a Wonderful World"), rows(list(activity)));
        typeLink(activity, "https://vk.com/anna");
        assertEquals(asList("Земфира - Искала", "Miles Davis - So What"), rows(list(activity)));
        typeLink(activity, "https://vk.com/rockclub");
        assertEquals("Metallica - Nothing Else Matters", rows(list(activity)).get(0));
        typeLink(activity, "https://vk.com/nobodyhere");
        // A link that names nobody gives the "Неверная ссылка" toast, while the empty field two
        // lines below gives a different one.
        assertEquals("Неверная ссылка", ShadowToast.getTextOfLatestToast());
        typeLink(activity, "");
        assertEquals("Введите ссылку", ShadowToast.getTextOfLatestToast());
        typeLink(activity, "https://vk.com/wall_");
        assertEquals("Неверная ссылка", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchAndBack() {
        MyActivity activity = open(1);
        // Drawer entry 10 opens the search; setting the text starts the search that loaded then
        // waits for.
        drawer(activity, 10);
        ((EditText) activity.findViewById(R.id.searchInput)).setText("queen");
        loaded(activity);
        assertEquals(asList("Queen - Bohemian Rhapsody"), rows(list(activity)));
        // Back returns to the section stored as "active", here 1, and reloads its list.
        activity.findViewById(R.id.backButton).performClick();
        loaded(activity);
        assertEquals(1, prefs().getInt("active", 0));
        assertEquals("Кино - Группа крови", rows(list(activity)).get(0));
    }

    @Test
    public void filterNarrowsTheLoadedList() {
        MyActivity activity = open(3);
        EditText search = (EditText) activity.findViewById(R.id.searchInput);
        // Upper-case input still matches, so case is ignored. No loaded call is needed because the
        // filter narrows rows that are already present.
        search.setText("ДЖАЗ");
        assertEquals(asList("Джаз по вечерам"), rows(list(activity)));
        search.setText("нет такого");
        assertEquals(View.VISIBLE, emptyView(activity));
    }

    @Test
    public void aFilteredTrackOpensItsOwnMenu() {
        MyActivity activity = open(1);
        ((EditText) activity.findViewById(R.id.searchInput)).setText("queen");
        // Unfiltered, this track sits at row 1; after filtering it is row 0 and the menu names it,
        // so a click maps through the filter to the right track.
        shadowOf(list(activity)).performItemClick(0);
        // The menu title puts the song title before the artist, the reverse of the row text.
        assertEquals("Bohemian Rhapsody - Queen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void hiddenMusicShowsThePrivacyError() {
        MyActivity activity = open(2);
        // Row 2's music is hidden, so the error text arrives verbatim as a toast and the empty
        // view shows.
        tap(activity, 2);
        assertEquals("Access denied: this user's audio is hidden by privacy settings", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, emptyView(activity));
    }

    @Test
    public void aServerThatIsDownLeavesTheEmptyView() {
        // Stopping the server before the open makes the first load fail, leaving only the
        // unavailable toast and the empty view.
        stopServer();
        MyActivity activity = open(8);
        assertEquals("Вконтакте временно недоступен", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, emptyView(activity));
    }
}
