/*
 * Covers each downloader choice the main list offers: the system DownloadManager, the DMQ queue
 * service, handing the URL to another app, and the in-app DownLoadWindow. Each test signs in,
 * opens section 1, sets "dir" and "downloader" and presses a row's download button. It then checks
 * the file on disk, the notification or toast, and the list of section 11. The server sends 16000
 * bytes per second of track, which fixes the file sizes the tests wait for.
 */
package saving.vk.kontakto;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTest {

    /** 285 s of "Кино - Группа крови" as the stand-in serves it, 16000 bytes a second. */
    private static final long SIZE_101 = 285 * 16000;

    private static File folder() {
        // Saved as "dir", so downloads land in the Music folder of external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), "Music");
        folder.mkdirs();
        prefs().edit().putString("dir", folder.getAbsolutePath()).commit();
        return folder;
    }

    private static MyActivity withDownloader(int downloader) {
        MyActivity activity = open(1);
        // As the tests below use it, 0 picks DownloadManager, 1 picks DMQ, 2 another app and 3
        // DownLoadWindow.
        prefs().edit().putInt("downloader", downloader).commit();
        return activity;
    }

    private static void downloadRow(MyActivity activity, int row) {
        // Builds the row's view straight from the adapter and clicks its button, so no layout pass
        // is needed.
        list(activity).getAdapter().getView(row, null, list(activity)).findViewById(R.id.downloadButton).performClick();
    }

    /** The service as the phone starts it for the download buttons of tracks 1 and 3. */
    private static ServiceController<DMQ> queueTwoTracks() {
        MyActivity activity = withDownloader(1);
        downloadRow(activity, 0);
        downloadRow(activity, 2);
        // The service is created by hand. The two start intents the activity recorded are replayed
        // in order with start ids 1 and 2.
        ServiceController<DMQ> service = Robolectric.buildService(DMQ.class).create();
        service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 1);
        service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
        return service;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification notification(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    private static String text(Notification notification) {
        return String.valueOf(shadowOf(notification).getContentText());
    }

    /** Runs one message of the main looper at a time, so the progress shows before the download ends. */
    private static void showProgress(String text) {
        long end = System.currentTimeMillis() + 20000;
        // Waits for notification 666 to show the given text. runOneTask handles one message at a
        // time, so a passing progress state is not run past unseen as a full idle could.
        while (notification(666) == null || !text(notification(666)).contains(text)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private static void waitForFile(File file, long size) {
        // Waits for the exact expected length, e.g. 4560000 bytes for track 101.
        idleUntil(() -> file.length() == size);
    }

    @Test
    public void systemDownloader() {
        File folder = folder();
        MyActivity activity = withDownloader(0);
        downloadRow(activity, 0);
        assertEquals("Добавлено в загрузку", ShadowToast.getTextOfLatestToast());
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The first request has index 0. Its URL and destination show the track address and the
        // transliterated file name.
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(base + "/audio/1_101.mp3", shadowOf(request).getUri().toString());
        assertEquals(new File(folder, "Kino+-+Gruppa+krovi.mp3").getAbsolutePath(), shadowOf(request).getDestination().getPath());

        // The test marks the request successful and sends the completion broadcast for id 0
        // itself. One notification and a row in section 11 should follow.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idleUntil(() -> shadowOf(notifications()).size() == 1);
        assertEquals("Кино - Группа крови", text(shadowOf(notifications()).getAllNotifications().get(0)));
        assertEquals(asList("Кино - Группа крови"), rows(list(open(11))));
    }

    @Test
    public void queueServiceDownloadsInTurn() {
        File folder = folder();
        ServiceController<DMQ> service = queueTwoTracks();
        // While track 1 is downloading, the notification counts one track still queued.
        showProgress("В очереди 1 песня");
        waitForFile(new File(folder, "Kino+-+Gruppa+krovi.mp3"), SIZE_101);
        // 248 s at 16000 bytes a second is 3968000 bytes.
        waitForFile(new File(folder, "Daft+Punk+-+Get+Lucky.mp3"), 248 * 16000);
        // Once both files are done, notification 666 is gone and section 11 lists both tracks.
        idleUntil(() -> notification(666) == null && rows(list(open(11))).size() == 2);
    }

    @Test
    public void cancelStopsTheQueueService() throws InterruptedException {
        File folder = folder();
        ServiceController<DMQ> service = queueTwoTracks();
        // cancel while the first track is being written, with its later progress still queued
        showProgress("Загруженно");
        File first = new File(folder, "Kino+-+Gruppa+krovi.mp3");
        while (first.length() < 100000) Thread.sleep(10);
        // The first action of notification 666 is the cancel button, and its saved intent targets
        // NButton.
        Intent cancel = shadowOf(notification(666).actions[0].actionIntent).getSavedIntent();
        assertEquals(NButton.class.getName(), cancel.getComponent().getClassName());
        // Calls the receiver directly with the service as context, then checks that a stop of DMQ
        // was recorded.
        new NButton().onReceive(service.get(), cancel);
        assertEquals(DMQ.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Destroys the service and sleeps 500 ms so background work can wind down before the
        // checks.
        service.destroy();
        Thread.sleep(500);
        // One last looper pass runs anything still queued.
        idleUntil(() -> true);
        // After cancel, no notification remains, the second track never starts and section 11
        // stays empty.
        assertEquals(null, notification(666));
        assertFalse(new File(folder, "Daft+Punk+-+Get+Lucky.mp3").exists());
        assertTrue(rows(list(open(11))).isEmpty());
    }

    @Test
    public void anotherAppGetsTheUrl() {
        // Downloader 2 on row 1 should open ACTION_VIEW with track 102's address.
        downloadRow(withDownloader(2), 1);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(base + "/audio/1_102.mp3", intent.getDataString());
    }

    @Test
    public void windowDownloader() {
        File folder = folder();
        downloadRow(withDownloader(3), 0);
        waitForFile(new File(folder, "Kino+-+Gruppa+krovi.mp3"), SIZE_101);
        // The toast "Файл загружен" marks the end of the window download.
        idleUntil(() -> "Файл загружен".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(asList("Кино - Группа крови"), rows(list(open(11))));
        // Opening section 1 again and then section 11 shows the row is still listed.
        open(1);
        assertEquals(asList("Кино - Группа крови"), rows(list(open(11))));
    }

    @Test
    public void aWindowDownloadCutOffPartwayLeavesNoFile() throws Exception {
        File folder = folder();
        // Loopback only, on a free port, with backlog 1; the thread serves a single connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                // The chunk header announces 0x1388, which is 5000 bytes, exactly the amount
                // written next. Closing the socket without the final zero-length chunk cuts the
                // body off.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1388\r\n".getBytes("UTF-8"));
                socket.getOutputStream().write(new byte[5000]);
            } catch (IOException ignored) {
            }
        }).start();
        // Runs DownLoadWindow directly against this socket, with the title and audio id 101.
        new DownLoadWindow(open(1), "Кино - Группа крови", "101").execute("http://127.0.0.1:" + server.getLocalPort() + "/1_101.mp3");
        // The cut-off body should end in a toast starting "Недостаточно памяти" and leave no file
        // behind.
        idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Недостаточно памяти"));
        assertFalse(new File(folder, "Kino+-+Gruppa+krovi.mp3").exists());
        server.close();
    }
}
