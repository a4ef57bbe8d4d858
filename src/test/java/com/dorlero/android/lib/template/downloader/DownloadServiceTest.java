/*
 * Runs the download service end to end in Robolectric against a stub HTTP server. Each test serves
 * random bytes under /vod/<id>.mp4, enqueues Lecture downloadables, and polls the queue with await
 * until an entry gets a complete date or an error is reported. setUp starts the server and
 * providers, reports a connected Wi-Fi network, and attaches listeners that collect progress
 * values and errors. Those lists are copy-on-write so they can be written and read from different
 * threads. The cases cover resume by range, MD5 checks on encrypted files, overwrite rules, cancel
 * and retry broadcasts, and refusal on a mobile network.
 */
package com.dorlero.android.lib.template.downloader;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorlero.android.lib.template.R;
import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntry;
import com.dorlero.android.lib.template.domain.entity.DownloadQueueEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import host.AppHost;
import stubs.server.AppServerStub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /** A caller's service: the library's queue, as it is. */
    public static class LectureDownloadService extends DownloadService {
        /** The caller keeps its own entities (the queue's DaoSession only knows the queue's). */
        final List<Object> lectures = new java.util.ArrayList<>();

        /**
         * Records the caller's entity and returns its 1-based position as the id; the first test
         * expects the enqueued lecture to land in this list.
         */
        @Override public long insertOrReplace(Object object) {
            lectures.add(object);
            return lectures.size();
        }
    }

    /** A caller's downloadable: a lecture with one video file on the server. */
    static class Lecture implements Downloadable {
        final long id;
        final boolean encrypted;

        Lecture(long id, boolean encrypted) {
            this.id = id;
            this.encrypted = encrypted;
        }

        @Override public Long getEntityId() { return id; }

        @Override public String getTitle() { return "강의 " + id; }

        @Override public File getDirectory(Context context) { return new File(context.getFilesDir(), "lecture/" + id); }

        /**
         * One binary per lecture: a URL built from the domain resource, the target path under
         * files/lecture/<id>, the title, and the encrypted flag that the MD5 tests switch on.
         */
        @Override public List<BinaryDownloadQueueEntry> makeBinaryDownloadList(Context context) {
            return Collections.singletonList(new BinaryDownloadQueueEntry(
                    context.getString(R.string.domain) + "/vod/" + id + ".mp4", file(context).getPath(), getTitle(), encrypted));
        }

        /**
         * Same path as the binary's target, so tests can write partial files there beforehand and
         * read the result afterwards.
         */
        File file(Context context) { return new File(getDirectory(context), id + ".mp4"); }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every progress value in the order reported; after completion the last one must be exactly 1.
     */
    private final List<Float> progress = new CopyOnWriteArrayList<>();
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();
    private AppServerStub server;
    private ServiceController<LectureDownloadService> controller;
    private LectureDownloadService service;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        AppHost.startProviders();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        controller = Robolectric.buildService(LectureDownloadService.class).create();
        service = controller.get();
        service.addOnDownloadProgressListener((entry, p) -> progress.add(p));
        service.addOnDownloadErrorListener((entry, e) -> errors.add(e));
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop();
    }

    @Test
    public void enqueuedLectureDownloadsWithProgressAndCompletes() throws Exception {
        byte[] data = serve(1, 300_000);
        Lecture lecture = new Lecture(1, false);

        service.enqueue(lecture);

        assertEquals(Collections.singletonList(lecture), service.lectures);
        assertTrue(service.isEnqueued(lecture));
        await(() -> completed(1));
        assertArrayEquals(data, Files.readAllBytes(lecture.file(app).toPath()));
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
        // The stored length must equal the served byte count, 300,000.
        assertEquals(data.length, service.loadAllBinaries().get(0).getLength());
        assertTrue(service.isCompleted());
    }

    @Test
    public void existingPartResumesWithRange() throws Exception {
        byte[] data = serve(2, 200_000);
        Lecture lecture = new Lecture(2, false);
        lecture.getDirectory(app).mkdirs();
        // 150,000 of the 200,000 bytes are already on disk, so the first progress report must be
        // at least 150,000 / 200,000 = 0.75, which shows the download resumed rather than
        // restarted.
        Files.write(lecture.file(app).toPath(), Arrays.copyOf(data, 150_000));

        service.enqueue(lecture);

        await(() -> completed(2));
        assertArrayEquals(data, Files.readAllBytes(lecture.file(app).toPath()));
        assertTrue("progress counts the part already there", progress.get(0) >= 0.75f);
    }

    @Test
    public void encryptedEntryIsCheckedAgainstServerMd5() throws Exception {
        byte[] data = serve(3, 50_000);
        Lecture lecture = new Lecture(3, true);

        service.enqueue(lecture);

        await(() -> completed(3));
        BinaryDownloadQueueEntry entry = service.loadAllBinaries().get(0);
        assertTrue(entry.getMd5Checked());
        // For an encrypted entry the MD5 covers the served data from byte 4096 on, while the
        // length is the served size plus 4096: for 50,000 bytes, an MD5 over the last 45,904 and a
        // length of 54,096.
        assertEquals(md5(Arrays.copyOfRange(data, 4096, data.length)), entry.getMd5());
        assertEquals(data.length + 4096, entry.getLength());

        // A leftover part that does not match: the result fails the check, is deleted and reported.
        serve(4, 50_000);
        Lecture broken = new Lecture(4, true);
        broken.getDirectory(app).mkdirs();
        // A zero-filled part of 4096 + 1000 bytes is longer than the uncounted 4096, so it is kept
        // as a start. The result must then fail the MD5 check with InvalidDownloadException, be
        // deleted and never complete.
        Files.write(broken.file(app).toPath(), new byte[4096 + 1000]);
        service.enqueue(broken);

        await(() -> !errors.isEmpty());
        assertTrue(errors.get(0) instanceof FileDownloader.InvalidDownloadException);
        assertFalse(broken.file(app).exists());
        assertFalse(completed(4));
    }

    @Test
    public void unavailableMd5CompletesUnverifiedAndCutShortEncryptedPartStartsOver() throws Exception {
        // The md5 request is answered with an error page: the file is kept.
        server.putFile("/mer/api/vod/md5", "<h1>error</h1>".getBytes(), "user", "password");
        byte[] data = serve(12, 20_000);
        Lecture lecture = new Lecture(12, true);
        service.enqueue(lecture);
        await(() -> completed(12));
        assertArrayEquals(data, Files.readAllBytes(lecture.file(app).toPath()));

        // A part shorter than the 4096 bytes that are not counted starts over from 0.
        data = serve(13, 20_000);
        Lecture cut = new Lecture(13, true);
        cut.getDirectory(app).mkdirs();
        Files.write(cut.file(app).toPath(), new byte[100]);
        service.enqueue(cut);
        await(() -> completed(13));
        assertArrayEquals(data, Files.readAllBytes(cut.file(app).toPath()));

        // The md5 request fails on the network: the queue does not stall.
        serve(14, 20_000);
        // Stopping the server once progress reaches 1 makes the MD5 request that follows the
        // transfer fail on the network. The entry must still complete with no error reported, and
        // the service must end up not started.
        service.addOnDownloadProgressListener((entry, p) -> { if (p >= 1f) server.stop(); });
        service.enqueue(new Lecture(14, true));
        await(() -> completed(14));
        assertTrue(errors.isEmpty());
        assertFalse(service.isStarted());
    }

    @Test
    public void errorAnswerIsNotSavedAndExistingFileIsReplacedOnlyOnOverwrite() throws Exception {
        // The server refuses the file (no credentials): reported, nothing saved.
        server.putFile("/vod/15.mp4", new byte[1000], "user", "password");
        Lecture refused = new Lecture(15, false);
        service.enqueue(refused);
        await(() -> !errors.isEmpty());
        assertFalse(refused.file(app).exists());
        assertFalse(completed(15));

        byte[] data = serve(16, 10_000);
        // Uses FileDownloader directly. Without overwrite, an existing 500-byte file must be left
        // as it is and a failure reported. With overwrite, it must be replaced by the 10,000
        // served bytes.
        File file = new File(app.getFilesDir(), "16.mp4");
        Files.write(file.toPath(), new byte[500]);
        String url = app.getString(R.string.domain) + "/vod/16.mp4";
        List<Object> results = new CopyOnWriteArrayList<>();
        // The cast gives the method reference its target type and so picks the failure listener.
        FileDownloader.with(app).from(url).to(file).when((FileDownloader.OnFailureListener) results::add).start();
        await(() -> !results.isEmpty());
        assertEquals(500, file.length());

        results.clear();
        FileDownloader.with(app).from(url).to(file).overwrite().when((FileDownloader.OnCompletionListener) results::add).start();
        await(() -> !results.isEmpty());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelOneAndAllFromNotificationActionsThenHideCompleted() throws Exception {
        serve(5, 10_000);
        serve(6, 10_000);
        // After these two-argument enqueues, the test starts the service itself, once lecture 5
        // has been cancelled.
        service.enqueue(new Lecture(5, false), null);
        service.enqueue(new Lecture(6, false), null);

        // The cancel action carries the queue entry's database id, not the lecture id, under the
        // DownloadQueueEntryId extra.
        app.sendBroadcast(new Intent(DownloadService.ACTION_CANCEL_DOWNLOAD)
                .putExtra("DownloadQueueEntryId", queueEntry(5).getId()));
        AppHost.settle();
        assertFalse(service.isEnqueued(new Lecture(5, false)));
        service.start();
        await(() -> completed(6));

        service.enqueue(new Lecture(7, false), null);
        service.enqueue(new Lecture(8, false), null);
        // Cancel-all must remove entries 7 and 8 but keep the completed entry 6 and its binary,
        // which leaves one entry and one binary.
        app.sendBroadcast(new Intent(DownloadService.ACTION_CANCEL_ALL_DOWNLOAD));
        AppHost.settle();
        assertEquals(1, service.loadAll().size());
        assertEquals(1, service.loadAllBinaries().size());

        // Hiding flags completed entries for the UI instead of deleting them, so entry 6 is still
        // found.
        service.hideAllCompleted();
        assertTrue(queueEntry(6).getHiddenOnUi());
    }

    @Test
    public void failedDownloadShowsErrorAndRetryResumes() throws Exception {
        // No file is served for id 9 yet, so the first attempt must fail with InvalidURLException.
        Lecture lecture = new Lecture(9, false);

        service.enqueue(lecture);

        await(() -> !errors.isEmpty());
        assertTrue(errors.get(0) instanceof InvalidURLException);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The error notification's id is the hash code of the download URL.
        Notification error = shadowOf(nm).getNotification(app.getString(R.string.domain).concat("/vod/9.mp4").hashCode());
        assertEquals("다운로드 중 오류가 발생했습니다.", error.extras.getString(Notification.EXTRA_TEXT));

        byte[] data = serve(9, 10_000);
        // The file is served first, then the retry broadcast must take the failed entry through to
        // completion.
        app.sendBroadcast(new Intent(DownloadService.ACTION_RETRY_DOWNLOAD));
        await(() -> completed(9));
        assertArrayEquals(data, Files.readAllBytes(lecture.file(app).toPath()));
    }

    @Test
    public void mobileNetworkWithoutPermissionCancelsAll() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A mobile connection replaces setUp's Wi-Fi. With no mobile permission, the enqueue must
        // empty the queue and show a toast.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        service.enqueue(new Lecture(10, false));

        AppHost.settle();
        assertTrue(service.loadAll().isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("와이파이가 아닌 경우"));
    }

    /**
     * Seeding Random with the id gives each file the same bytes on every run, and different bytes
     * for different ids; they are served with no credentials.
     */
    private byte[] serve(long id, int size) {
        byte[] data = new byte[size];
        new Random(id).nextBytes(data);
        server.putFile("/vod/" + id + ".mp4", data, null, null);
        return data;
    }

    /**
     * Linear search by entity id; it returns null when the entity is not in the queue, and
     * completed treats that as not complete.
     */
    private DownloadQueueEntry queueEntry(long entityId) {
        for (DownloadQueueEntry entry : service.loadAll()) {
            if (entry.getEntityId() == entityId) return entry;
        }
        return null;
    }

    private boolean completed(long entityId) {
        DownloadQueueEntry entry = queueEntry(entityId);
        return entry != null && entry.getCompleteDate() != null;
    }

    /**
     * Polls for up to 15 seconds and calls AppHost.settle between checks; fails with "timed out"
     * once the deadline passes.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppHost.settle();
        }
    }

    /**
     * Lowercase hex with two digits per byte, for comparison with the MD5 stored on the entry.
     */
    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
