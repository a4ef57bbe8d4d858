/*
 * Tests for logging in, refreshing tokens, logging out, RSA login and session cookies, run against
 * the app server started for each test or, in one test, a raw HttpServer bound to the same
 * address. Page-side entry points are called directly on the object the WebView exposes as
 * "android". Results arrive asynchronously, so await() keeps idling the main looper until a
 * condition holds. status() and oAuthLoginFailure() turn the callback APIs into futures with a 10
 * s limit. page() sets the web field that awaitPageCall() and the reload check read, so it must
 * run before them.
 */
package com.dorlero.android.lib.template;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.dorlero.android.app.gawehaja.WebViewActivity;
import com.dorlero.android.lib.template.activity.GenericWebViewActivity.GenericWebViewJavascriptMethods;
import com.dorlero.android.lib.template.settings.AppSettings;
import com.dorlero.android.lib.template.utils.AccountManager;
import com.dorlero.android.lib.template.utils.OAuthHandler;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import host.AppHost;
import okhttp3.HttpUrl;
import okhttp3.Response;
import stubs.server.AppServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read from the app's string resources, so each expected URL follows whatever host the build
     * points at.
     */
    private final String domain = app.getString(R.string.domain);
    private AppServerStub server;
    /**
     * Set by page(); it is the WebView of the screen whose bridge the test is calling.
     */
    private WebView web;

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
    public void pageLogsInWithServerTokensChecksStatusAndLogsOut() throws Exception {
        // The controller is kept so that AppHost.route can take the intent this screen starts and
        // move on to the next screen.
        ActivityController<WebViewActivity> screen = Robolectric.buildActivity(WebViewActivity.class).setup();
        WebViewActivity activity = screen.get();
        GenericWebViewJavascriptMethods page = page(activity);
        // tokens[0] is the access token and tokens[1] the refresh token, as the later calls to
        // accessToken and refreshToken show.
        String[] tokens = server.issueTokens("tester");

        page.oAuthLogin(tokens[0], tokens[1], domain + "/m/member/mypage.php");

        // The login starts a new screen and finishes this one only after network work completes,
        // so both are awaited.
        Intent next = await(() -> AppHost.nextStarted(activity));
        await(activity::isFinishing);
        Activity after = AppHost.route(screen, next);
        assertFalse(after.isFinishing());
        assertEquals(domain + "/m/member/mypage.php?registerInstallHistory=false&version=1.0.0",
                shadowOf((WebView) after.findViewById(R.id.webview)).getLastLoadedUrl());
        AccountManager account = AccountManager.getInstance(app);
        assertEquals("tester", account.userId());
        assertEquals("테스터", account.name());
        assertEquals("tester", AppSettings.Companion.getSettings(app).getUserId());
        assertTrue(server.sessions().containsValue("tester"));

        // getGcmId ends in a reload of the first screen's WebView, which is the view held in web.
        page.getGcmId();
        await(() -> shadowOf(web).getReloadInvocations() == 1);

        page.logout();
        assertFalse(account.isLogin());
        assertFalse(account.canAutoLogin());
        // After logout the stored user id is the empty string, not null.
        assertEquals("", AppSettings.Companion.getSettings(app).getUserId());
    }

    @Test
    public void pageAutoLoginRefreshesOnceAndLogsOutWhenTheRefreshIsRefused() throws Exception {
        GenericWebViewJavascriptMethods page = page(Robolectric.buildActivity(WebViewActivity.class).setup().get());
        // This holds the client's token store; setting values on it changes what the next
        // autoLogin sends.
        OAuthHandler.TokenUtils stored = OAuthHandler.getInstance(app).tokenUtils();

        page.autoLogin();
        // No tokens have been set here yet, so the page is told false.
        awaitPageCall("javascript:androidAutoLoginCallback(false)");

        // An access token the server does not know: one refresh, then the retry logs in.
        String[] tokens = server.issueTokens("tester");
        // The server rejects the unknown access token "revoked"; the client refreshes once with
        // tokens[1] and retries with the new pair.
        stored.accessToken("revoked").refreshToken(tokens[1]);
        page.autoLogin();
        awaitPageCall("javascript:androidAutoLoginCallback(true)");
        // The refresh replaces the refresh token, so tokens[1] is no longer the stored one.
        assertNotEquals(tokens[1], stored.refreshToken());
        assertEquals("tester", AccountManager.getInstance(app).userId());

        // The refresh revoked the first pair: the refresh is refused and the account logged out.
        stored.accessToken(tokens[0]).refreshToken(tokens[1]);
        page.autoLogin();
        // When the refresh is refused, the callback passes the error message as its second
        // argument and clears both tokens.
        awaitPageCall("javascript:androidAutoLoginCallback(false, \"리프레시 토큰 오류!\")");
        assertNull(stored.accessToken());
        assertNull(stored.refreshToken());
        assertNull(AccountManager.getInstance(app).userId());
    }

    @Test
    public void refreshedTokensRefusedAgainEndTheLoginWithoutAnotherRefresh() throws Exception {
        // With a negative lifetime each access token is already expired when issued, so even
        // refreshed tokens are refused.
        server.accessTokenLifetime(-60);
        String[] tokens = server.issueTokens("tester");
        OAuthHandler.TokenUtils stored = OAuthHandler.getInstance(app).tokenUtils();
        stored.accessToken(tokens[0]).refreshToken(tokens[1]);

        AccountManager.getInstance(app).login(null);

        // The supplier returns null while the refresh token is unchanged, so await returns the
        // first new token.
        String refreshed = await(() -> tokens[1].equals(stored.refreshToken()) ? null : stored.refreshToken());
        // The pause gives a second refresh time to happen; the token staying the same shows there
        // was only one.
        Thread.sleep(500);
        assertEquals(refreshed, stored.refreshToken());
        assertFalse(AccountManager.getInstance(app).isLogin());
    }

    @Test
    public void rsaLoginThroughTheServersKeyLogsTheSessionAndDeviceIn() throws Exception {
        String gcmId = FirebaseInstanceId.getInstance().getToken();
        // Login starts only after the FCM token is stored in settings and the server has
        // registered at least one device.
        await(() -> gcmId.equals(AppSettings.Companion.getSettings(app).getGcmId()) && !server.devices().isEmpty());
        LoginManager login = new LoginManager(app);

        // false only checks the status; true runs the RSA auto login, as status() shows.
        LoginManager.LoginResult before = status(login, false);
        assertFalse(before.isLoggedIn());
        assertEquals("로그인 상태가 아닙니다.", before.getError());

        // The RSA login needs a stored user id to log in with.
        AppSettings.Companion.getSettings(app).set("userId", "tester");
        LoginManager.LoginResult after = status(login, true);
        assertTrue(after.isLoggedIn());
        assertEquals("tester", after.getUserId());
        assertTrue(server.sessions().containsValue("tester"));
        // The device registered earlier is now bound to the logged-in user.
        assertEquals("tester", server.devices().get(0).userId);
    }

    @Test
    public void sessionCookieGoesOnlyToTheSessionsHost() throws Exception {
        SessionNetworker networker = new SessionNetworker(app);
        CompletableFuture<Response> session = new CompletableFuture<>();
        networker.runAfterSession((call, response) -> session.complete(response));
        // runAfterSession completes after the session is set up; closing the response frees its
        // connection.
        session.get(10, TimeUnit.SECONDS).close();
        String cookie = CookieManager.getInstance().getCookie(domain);

        CompletableFuture<Response> other = new CompletableFuture<>();
        // Same port and path, but the host is changed to localhost, so the cookie for the domain's
        // host does not match.
        HttpUrl otherHost = HttpUrl.get(domain + app.getString(R.string.url__empty)).newBuilder().host("localhost").build();
        networker.call(otherHost.toString(), (call, response) -> other.complete(response));
        other.get(10, TimeUnit.SECONDS).close();
        // The other host got no cookie, so it opened its own session, and its cookie is not kept as the session's.
        assertEquals(2, server.sessions().size());
        assertEquals(cookie, CookieManager.getInstance().getCookie(domain));
    }

    @Test
    public void loginsTellTheirCallersWhenTheServerFailsOrRefuses() throws Exception {
        // With the server stopped, connections are refused: RSA login reports its failure message
        // and the OAuth login fails with an IOException.
        server.stop();
        assertEquals("로그인 요청에 실패했습니다.", status(new LoginManager(app), true).getError());
        assertTrue(oAuthLoginFailure() instanceof IOException);

        // A server that refuses every request with an empty body, and whose refresh first drops the connection.
        HttpUrl url = HttpUrl.get(domain);
        // Binds to the host and port the stopped server used, so the app's configured domain now
        // reaches this server.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(url.host(), url.port()), 0);
        refusing.createContext("/", ex -> {
            // A length of -1 sends the 401 with no response body.
            ex.sendResponseHeaders(401, -1);
            ex.close();
        });
        // Closing the exchange without sending headers drops the connection before any response.
        refusing.createContext("/mer/oauth/refresh", ex -> ex.close());
        refusing.start();
        try {
            assertEquals("로그인 요청에 실패했습니다.", status(new LoginManager(app), true).getError());
            assertTrue(oAuthLoginFailure() instanceof IOException);

            // Then the refresh answers 200 with a page instead of JSON.
            refusing.removeContext("/mer/oauth/refresh");
            refusing.createContext("/mer/oauth/refresh", ex -> {
                byte[] page = "<html></html>".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, page.length);
                ex.getResponseBody().write(page);
                ex.close();
            });
            // A 200 response whose body is HTML fails JSON parsing, and that exception reaches
            // onFail.
            assertTrue(oAuthLoginFailure() instanceof JsonSyntaxException);
        } finally {
            refusing.stop(0);
        }
        // A fresh server is started so that tearDown has one to stop.
        server = AppHost.startServer();
    }

    private Throwable oAuthLoginFailure() throws Exception {
        CompletableFuture<Throwable> result = new CompletableFuture<>();
        // Success completes the future with null and failure with the cause, so the caller gets
        // null only on success.
        AccountManager.getInstance(app).login(new AccountManager.LoginCallback() {
            @Override public void onSuccess() { result.complete(null); }
            @Override public void onFail(Throwable t) { result.complete(t); }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    private GenericWebViewJavascriptMethods page(WebViewActivity activity) {
        web = activity.findViewById(R.id.webview);
        // "android" is the name under which the screen adds its JavaScript interface.
        return (GenericWebViewJavascriptMethods) shadowOf(web).getJavascriptInterface("android");
    }

    private void awaitPageCall(String url) throws InterruptedException {
        await(() -> url.equals(shadowOf(web).getLastLoadedUrl()));
    }

    /**
     * Both callbacks complete the future, so a failed check still returns its LoginResult.
     */
    private static LoginManager.LoginResult status(LoginManager login, boolean rsaLogin) throws Exception {
        CompletableFuture<LoginManager.LoginResult> result = new CompletableFuture<>();
        LoginManager.CheckLoginStatusCallback callback = new LoginManager.CheckLoginStatusCallback() {
            @Override public void onSuccess(LoginManager.LoginResult r) { result.complete(r); }
            @Override public void onFail(LoginManager.LoginResult r) { result.complete(r); }
        };
        if (rsaLogin) {
            login.processAutoLogin(callback);
        } else {
            login.checkLoginStatusAsync(callback);
        }
        return result.get(10, TimeUnit.SECONDS);
    }

    /** Runs the main looper until the value is there (non-null, not false); fails after 10 s. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // 500 rounds with 20 ms sleeps give the roughly 10 s limit, plus the time spent idling the
        // looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            // Boolean.FALSE counts as not ready yet, so a boolean condition can be awaited like
            // any other value.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
