package com.dorlero.android.lib.template.utils;

import android.app.Application;
import android.net.Uri;

import com.dorlero.android.lib.template.R;
import com.dorlero.android.lib.template.domain.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import host.AppHost;
import stubs.server.AppServerStub;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RemoteFileUtilityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppServerStub server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadsOnlyWhenRemoteDiffers() throws Exception {
        File local = new File(app.getFilesDir(), "notice.json");
        Uri localUri = Uri.fromFile(local);
        Uri remoteUri = Uri.parse(app.getString(R.string.domain) + "/files/notice.json");
        RemoteFileUtility utility = new RemoteFileUtility(new DatabaseManager(app));

        server.putFile("/files/notice.json", bytes("첫 공지"), null, null);
        assertEquals(1, sync(utility, localUri, remoteUri));
        assertEquals("첫 공지", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));

        // Same length and the local copy is newer: left alone.
        assertEquals(0, sync(utility, localUri, remoteUri));

        // In UTF-8 the first notice is 10 bytes and this one is 17, so the lengths differ and a
        // download is expected.
        server.putFile("/files/notice.json", bytes("두 번째 공지"), null, null);
        assertEquals(1, sync(utility, localUri, remoteUri));
        assertEquals("두 번째 공지", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
    }

    /** Syncs and gives how many downloads completed: info lookup and download both go to the server. */
    private static int sync(RemoteFileUtility utility, Uri local, Uri remote) throws Exception {
        AtomicInteger completions = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(1);
        utility.syncFile(local, remote, response -> {
            completions.incrementAndGet();
            done.countDown();
        });
        // The await result is ignored. When no callback arrives within three seconds the count
        // stays 0, which is how the unchanged case reads as no download, at the cost of a
        // three-second wait.
        done.await(3, TimeUnit.SECONDS);
        return completions.get();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
