/*
 * Robolectric tests for the app's push handling. Each test builds a data-only message from
 * key/value pairs and hands it to a fresh messaging service instance on a background thread. It
 * then settles the main looper and checks what followed: notifications and their channels, started
 * activities, broadcasts, stored preferences, and the responses the stub server records. A stub
 * server is started before each test and stopped after it, so token registration and push
 * responses reach it over the network. The last test checks the quiet-hours rule on its own by
 * shifting the default time zone so the local clock reads a chosen time.
 */
package com.dorlero.android.app.gawehaja;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.PowerManager;

import com.dorlero.android.lib.template.push.DorleroFirebaseMessagingService;
import com.dorlero.android.lib.template.push.PushSettings;
import com.dorlero.android.lib.template.utils.AccountManager;
import com.dorlero.android.lib.template.utils.OAuthHandler;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import host.AppHost;
import stubs.server.AppServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String domain = app.getString(R.string.domain);
    /**
     * Channel ids are this prefix plus a kind such as NORMAL, AD or GGIM.
     */
    private final String channel = app.getPackageName() + "::";
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * The same store the startup uses; gcmId, userId and the streaming and offline-play values are
     * read back from it.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("appSettings", 0);
    private AppServerStub server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        AppHost.startProviders();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newTokenIsRegisteredAndAMessageIsNotifiedWakesTheScreenAndIsAnswered() throws Exception {
        // In a fresh process Firebase's own thread asks for the token first.
        String token = CompletableFuture.supplyAsync(() -> FirebaseInstanceId.getInstance().getToken()).get(20, TimeUnit.SECONDS);
        // Polls the stub until a device with that token has been registered.
        AppServerStub.Device device = await(() -> server.devices().stream().filter(d -> token.equals(d.regId)).findFirst().orElse(null));
        assertEquals("1.0.0", device.version);
        assertEquals(token, prefs.getString("gcmId", null));

        // With the screen off, the message below is expected to start the wake-up screen with
        // forceScreenOff set.
        shadowOf(app.getSystemService(PowerManager.class)).turnScreenOn(false);
        String id = UUID.randomUUID().toString();
        // response_required true makes the app report back to the server, and the HTML in msg must
        // be stripped from the notification text.
        receive("msgId", id, "title", "새 쪽지", "msg", "<b>안녕</b>하세요", "url", domain + "/m/letter/list.php",
                "image_url", domain + "/m/profile/tester.png", "response_required", "true");

        // Notifications are looked up by id 0; in adAndGgim the second message replaces the first
        // under that same id.
        Notification n = shadowOf(notifications).getNotification(0);
        assertEquals(channel + "NORMAL", n.getChannelId());
        assertEquals("새 쪽지", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("안녕하세요", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The picture loaded from image_url is checked through its width of 16 pixels.
        assertEquals(16, n.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class).getWidth());
        Intent wakeUp = shadowOf(app).getNextStartedActivity();
        assertEquals(WakeUpActivity.class.getName(), wakeUp.getComponent().getClassName());
        assertTrue(wakeUp.getBooleanExtra("forceScreenOff", false));
        assertEquals(domain + "/m/letter/list.php", wakeUp.getStringExtra("url"));
        // The response echoes msgId, rejected false since the message was shown, responseRequired
        // and the registered token.
        assertEquals(Map.of("msgId", id, "rejected", "false", "responseRequired", "true", "gcmId", token),
                await(() -> server.pushResponses().isEmpty() ? null : server.pushResponses().get(0)));
    }

    @Test
    public void aLinkWithoutTextIsNotifiedWithAnEmptyText() throws Exception {
        // With no msg and no title, the notification text is empty and the url travels in the
        // content intent.
        receive("msgId", "link-only", "url", domain + "/m/event.php", "response_required", "true");

        Notification n = shadowOf(notifications).getNotification(0);
        assertEquals("", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(domain + "/m/event.php", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
        assertEquals(Map.of("link-only", "false"), answers(1));
    }

    @Test
    public void duplicatesWeekOldMessagesAndTheRefreshCommandAreDropped() throws Exception {
        String id = UUID.randomUUID().toString();
        // Seconds since the epoch, the unit the timestamp field is written in here; 8 * 86400 is
        // eight days back.
        long now = System.currentTimeMillis() / 1000;
        receive("msgId", id, "msg", "1", "response_required", "true");
        // The refresh command key only sets a flag and gets no answer.
        receive("msgId", id + "r", "REQ::REFRESH_DOWNLOADED_PRODUCT", "", "response_required", "true");
        // Repeats the first msgId, so it is dropped rather than answered twice.
        receive("msgId", id, "msg", "1", "response_required", "true");
        // Eight days old is dropped and six days old is kept, so the cut lies between them; of
        // these five messages only two answers reach the server.
        receive("msgId", id + "8d", "msg", "2", "timestamp", "" + (now - 8 * 86400), "response_required", "true");
        receive("msgId", id + "6d", "msg", "3", "timestamp", "" + (now - 6 * 86400), "response_required", "true");

        assertTrue(prefs.getBoolean("REFRESH_DOWNLOADED_PRODUCT", false));
        assertEquals(Map.of(id, "false", id + "6d", "false"), answers(2));
    }

    @Test
    public void userIdLogsInAndTheMessageSetsStreamingAndOfflinePlay() throws Exception {
        // A non-empty userId signs the user in; streaming_quality and streaming_protocol are
        // stored under colon-separated keys.
        receive("userId", "tester", "userName", "테스터", "userFlag", "3",
                "streaming_quality", "LOW", "streaming_protocol", "HLS", "allowOfflinePlay", "true");
        assertEquals("tester", prefs.getString("userId", null));
        assertEquals("테스터", prefs.getString("userName", null));
        assertEquals(3, prefs.getInt("userFlag", -1));
        assertEquals("LOW", prefs.getString("streaming:quality", null));
        assertEquals("HLS", prefs.getString("streaming:protocol", null));
        assertTrue(prefs.getBoolean("allowOfflinePlay", false));
        assertEquals(DorleroFirebaseMessagingService.ACTION_LOGIN, lastBroadcast());
    }

    @Test
    public void emptyUserIdLogsOutAndReopensTheStartScreen() throws Exception {
        // Tokens are set first so the logout can be seen clearing them.
        OAuthHandler.getInstance(app).tokenUtils().accessToken("access").refreshToken("refresh");
        // An empty userId means sign out.
        receive("userId", "");
        assertNull(OAuthHandler.getInstance(app).tokenUtils().accessToken());
        assertFalse(AccountManager.getInstance(app).isLogin());
        assertFalse(prefs.getBoolean("allowOfflinePlay", true));
        assertEquals(DorleroFirebaseMessagingService.ACTION_LOGOUT, lastBroadcast());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The flags must be exactly these two, so the start screen opens as a new task that
        // replaces the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertEquals("정상적으로 로그아웃되었습니다.", ShadowToast.getTextOfLatestToast());
    }


    @Test
    public void receiverIdsAndQuietHoursDecideWhetherTheMessageIsShown() throws Exception {
        String id = UUID.randomUUID().toString();
        // tester is in the receiver list, so the message is shown and answered with rejected
        // false.
        receive("msgId", id + "in", "msg", "m", "userId", "tester", "receiver_ids", "kim|tester", "response_required", "true");
        // tester is not listed, so the answer is rejected true.
        receive("msgId", id + "out", "msg", "m", "userId", "tester", "receiver_ids", "kim|lee", "response_required", "true");
        // ignoreIdCheck skips the receiver list altogether.
        receive("msgId", id + "all", "msg", "m", "receiver_ids", "kim|lee", "ignoreIdCheck", "true", "response_required", "true");
        // Without a userId of its own the message goes to the signed-in user; one without msgId is answered too.
        receive("msgId", id + "mine", "msg", "m", "receiver_ids", "kim|tester", "response_required", "true");
        // The server records this response with an empty msgId, which is the key expected below.
        receive("msg", "m", "response_required", "true");

        // Quiet hours are set to one hour either side of now and saved, so the next message falls
        // inside them.
        PushSettings settings = PushSettings.Companion.getSettings(app);
        settings.setUseDisallowedTerm(true);
        settings.setDisallowedTermStart(new Date(System.currentTimeMillis() - 3600_000));
        settings.setDisallowedTermEnd(new Date(System.currentTimeMillis() + 3600_000));
        settings.saveSettings(app, settings);
        shadowOf(app.getSystemService(PowerManager.class)).turnScreenOn(false);
        // Cleared so the null check below sees only what the quiet message might start.
        shadowOf(app).clearNextStartedActivities();
        receive("msgId", id + "quiet", "msg", "m", "response_required", "true");

        // Inside quiet hours nothing is started and the message is answered as rejected.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Map.of(id + "in", "false", id + "out", "true", id + "all", "false", id + "mine", "false", "", "false",
                id + "quiet", "true"), answers(6));
    }

    @Test
    public void adAndGgimMessagesGoToTheirOwnChannels() throws Exception {
        // adFlag routes the message to a low-importance channel that is created when first needed.
        receive("msg", "광고", "adFlag", "true");
        NotificationChannel ad = notifications.getNotificationChannel(channel + "AD");
        assertEquals(NotificationManager.IMPORTANCE_LOW, ad.getImportance());
        assertEquals("광고", ad.getName().toString());
        assertEquals(channel + "AD", shadowOf(notifications).getNotification(0).getChannelId());

        // The GGIM theme goes to a high-importance channel and opens the web screen on the
        // notification list, with the sender's extras.
        receive("msg", "요청서", "dialogTheme", "GGIM", "sender", "tester", "ggim", "true");
        NotificationChannel ggim = notifications.getNotificationChannel(channel + "GGIM");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ggim.getImportance());
        assertEquals("요청서 수신", ggim.getName().toString());
        Notification n = shadowOf(notifications).getNotification(0);
        assertEquals(channel + "GGIM", n.getChannelId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("tester", open.getStringExtra("sender"));
        assertTrue(open.getBooleanExtra("ggim", false));
        assertTrue(open.getBooleanExtra("hideOkButton", false));
        assertEquals(domain + "/m/notification/list.php", open.getStringExtra("url"));

        // Tapped while the web screen is open, the notification reaches that screen.
        ActivityController<WebViewActivity> screen = Robolectric.buildActivity(WebViewActivity.class, new Intent()).setup();
        // AppHost.route must hand the intent to the screen already open, which then loads the list
        // url with the install-history and version query appended.
        assertSame(screen.get(), AppHost.route(screen, open));
        assertEquals(domain + "/m/notification/list.php?registerInstallHistory=false&version=1.0.0",
                shadowOf(screen.get().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void quietHoursMayRunPastMidnight() {
        // quietAt changes the default zone; it is put back in finally so other tests see the real
        // one.
        TimeZone zone = TimeZone.getDefault();
        try {
            // 22:00 to 06:00 crosses midnight: 23:00 and 02:00 are inside, while the boundaries
            // 22:00 and 06:00 and midday are outside.
            assertTrue(quietAt("23:00", "22:00", "06:00"));
            assertTrue(quietAt("02:00", "22:00", "06:00"));
            assertFalse(quietAt("06:00", "22:00", "06:00"));
            assertFalse(quietAt("12:00", "22:00", "06:00"));
            assertFalse(quietAt("22:00", "22:00", "06:00"));
            // A range within one day, 16:00 to 23:00, for contrast.
            assertTrue(quietAt("17:00", "16:00", "23:00"));
            assertFalse(quietAt("01:00", "16:00", "23:00"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Quiet hours start..end ("HH:mm") checked with the device clock showing now. */
    private static boolean quietAt(String now, String start, String end) {
        long ms = System.currentTimeMillis();
        long day = 86400_000;
        // Offset from UTC that makes the local clock read now. It is the target ms-of-day minus
        // the current one, wrapped into [-12 h, 12 h); the extra day keeps Java's % from going
        // negative. At 10:00 UTC with now 23:00: 82,800,000 − 36,000,000 = 46,800,000, which wraps
        // to −39,600,000, so UTC−11 shows 23:00 of the day before.
        long offset = ((minutes(now) * 60_000L - ms % day) % day + day + day / 2) % day - day / 2;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "quiet"));
        PushSettings settings = new PushSettings();
        // Start and end are placed relative to now in minutes, so only their local time of day
        // carries meaning; with now 23:00 and end 06:00 the end lies 1,020 minutes before now,
        // earlier than the start.
        settings.setDisallowedTermStart(new Date(ms + (minutes(start) - minutes(now)) * 60_000L));
        settings.setDisallowedTermEnd(new Date(ms + (minutes(end) - minutes(now)) * 60_000L));
        return settings.isDisallowedTime();
    }

    private static int minutes(String hhmm) {
        // Expects exactly "HH:mm"; "02:00" gives 120.
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
    }

    /** FCM hands the message to a new instance of the manifest's messaging service, off the main thread. */
    private void receive(String... data) throws Exception {
        // Each pair in data becomes one entry, so an odd number of strings throws.
        RemoteMessage.Builder message = new RemoteMessage.Builder("gawehaja@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        // Built through Robolectric so the service's onCreate runs before the message arrives.
        DorleroFirebaseMessagingServiceImpl service = Robolectric.buildService(DorleroFirebaseMessagingServiceImpl.class).create().get();
        // Runs on a pool thread and waits up to 20 s; work the handler posts to the main looper
        // runs only in the settle that follows.
        CompletableFuture.runAsync(() -> service.onMessageReceived(message.build())).get(20, TimeUnit.SECONDS);
        AppHost.settle();
    }

    private String lastBroadcast() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Action of the most recent broadcast; throws if none was sent.
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    /** msgId to "rejected" of the server's recorded responses, once there are count of them. */
    private Map<String, String> answers(int count) throws Exception {
        // Waits for at least count responses, then pauses 300 ms so a late extra response can
        // still arrive and fail the exact count check below.
        await(() -> server.pushResponses().size() >= count);
        Thread.sleep(300);
        Map<String, String> answers = new HashMap<>();
        // Keyed by msgId, so two responses with the same msgId would merge into one entry; the
        // size check uses the raw list.
        server.pushResponses().forEach(r -> answers.put(r.get("msgId"), r.get("rejected")));
        assertEquals(count, server.pushResponses().size());
        return answers;
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // Up to 500 tries 20 ms apart, about 10 s plus looper time, running the main looper's
        // pending tasks before each check.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            // Both null and Boolean.FALSE count as not ready, so a Boolean supplier works as a
            // condition.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
