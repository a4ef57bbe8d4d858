/*
 * Robolectric tests of the page's "android" JavaScript bridge for Naver, Google and Facebook
 * sign-in. page() calls a bridge method by reflection and waits for background work. Each test
 * then reads the web view's last loaded URL to see which JavaScript callback the page was given.
 * On success the URL is javascript:<callback>( followed by the profile as a JSON string literal
 * and, for Naver and Facebook, the quoted access token. A failed or cancelled sign-in loads
 * nothing.
 */
package com.dorlero.android.lib.template;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.webkit.WebView;

import com.dorlero.android.app.gawehaja.WebViewActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.nhn.android.naverlogin.OAuthLogin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

import host.AppHost;
import stubs.server.AppServerStub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {
    private AppServerStub server;
    private WebViewActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        AppHost.startProviders();
        activity = Robolectric.buildActivity(WebViewActivity.class, new Intent()).setup().get();
        webView = activity.getWebView();
        // Discards any intent the activity started during setup, so the tests see only what
        // sign-in starts.
        AppHost.nextStarted(activity);
    }

    @After
    public void tearDown() {
        // Clears the naver.user property that naverRefusalAndLogout sets, so it cannot carry into
        // the next test.
        System.clearProperty("naver.user");
        server.stop();
    }

    /** The page calls window.android.name(). */
    private void page(String name) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("android");
        // The method is looked up with no parameters, so only no-argument bridge methods can be
        // called this way.
        Method method = bridge.getClass().getMethod(name);
        method.invoke(bridge);
        // Waits for the sign-in's background work to finish before the test reads any result.
        AppHost.settle();
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Naver signs the user in; the app fetches the profile and hands it to the page. */
    @Test
    public void naverLoginCallsThePageWithTheProfile() throws Exception {
        page("naverLogin");
        String token = OAuthLogin.getInstance().getAccessToken(activity);
        assertNotNull(token);
        String prefix = "javascript:nilAppLoginCallback(";
        assertTrue(loaded(), loaded().startsWith(prefix));
        // Drops the prefix and the closing ")", then splits the two arguments on ", ".
        String[] args = loaded().substring(prefix.length(), loaded().length() - 1).split(", ");
        // The profile argument is a JSON string literal. Wrapping it as {"p": ...} and reading it
        // back as a string decodes it, and parsing that string gives the profile object.
        JSONObject profile = new JSONObject(new JSONObject("{\"p\":" + args[0] + "}").getString("p"));
        assertEquals("tester", profile.getString("id"));
        assertEquals("tester@example.com", profile.getString("email"));
        assertEquals(JSONObject.quote(token), args[1]);
    }

    @Test
    public void naverRefusalAndLogout() throws Exception {
        String before = loaded();
        // With naver.user set to "nobody", the sign-in fails: the page gets no callback and no
        // token is stored.
        System.setProperty("naver.user", "nobody");
        page("naverLogin");
        assertEquals(before, loaded()); // no page callback
        assertNull(OAuthLogin.getInstance().getAccessToken(activity));

        System.clearProperty("naver.user");
        page("naverLogin");
        int reloads = shadowOf(webView).getReloadInvocations();
        page("naverLogout");
        assertNull(OAuthLogin.getInstance().getAccessToken(activity));
        // Logout clears the token and reloads the page exactly once.
        assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());
    }

    /** Google's sign-in screen answers with the account; the page gets it. A failed sign-in calls nothing. */
    @Test
    public void googleSignInResultReachesThePage() throws Exception {
        page("googleLogin");
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // The sign-in screen is started for a result under request code 9001.
        assertEquals(9001, signIn.requestCode);

        String before = loaded();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertEquals(before, loaded());

        // The account is built with the zaa factory, which sets the id, ID token, email, names,
        // photo URL and expiry used below.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1077", "id-token", "g@example.com", "홍길동", "길동", "홍",
                Uri.parse("https://example.com/p.png"), 3600L, "obf", new HashSet<>());
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        String prefix = "javascript:googleLogin.checkId(";
        assertTrue(loaded(), loaded().startsWith(prefix));
        // The callback takes a single argument, which is decoded the same way as the Naver
        // profile.
        JSONObject user = new JSONObject(new JSONObject("{\"u\":" + loaded().substring(prefix.length(), loaded().length() - 1) + "}").getString("u"));
        assertEquals("1077", user.getString("id"));
        assertEquals("id-token", user.getString("tokenId"));
        assertEquals("g@example.com", user.getString("email"));
        assertEquals("https://example.com/p.png", user.getString("photoUrl"));
    }

    /**
     * Facebook's login screen is started for its result. With a token, the app asks the Graph API
     * (the stand-in) for the profile and hands it to the page; a cancel or a token the server does
     * not know calls nothing.
     */
    @Test
    public void facebookLoginCallsThePageWithTheProfile() throws Exception {
        String before = loaded();
        // Element 0 is the issued access token, and element 1 is the user id the server ties to
        // it.
        String[] token = server.issueFacebookToken("tester");
        facebookAnswers(Activity.RESULT_CANCELED, null, null);
        facebookAnswers(Activity.RESULT_OK, "EAAunknown", token[1]);
        // Neither a cancel nor a token the server never issued gives the page a callback.
        assertEquals(before, loaded());

        facebookAnswers(Activity.RESULT_OK, token[0], token[1]);
        String prefix = "javascript:facebookLogin.checkFacebookId(";
        assertTrue(loaded(), loaded().startsWith(prefix));
        String[] args = loaded().substring(prefix.length(), loaded().length() - 1).split(", ");
        JSONObject profile = new JSONObject(new JSONObject("{\"p\":" + args[0] + "}").getString("p"));
        assertEquals(token[1], profile.getString("id"));
        assertEquals("tester@example.com", profile.getString("email"));
        assertEquals("female", profile.getString("gender"));
        // The id, email, gender and 250-pixel picture width all come from the profile the server
        // returns for the token.
        assertEquals(250, profile.getJSONObject("picture").getJSONObject("data").getInt("width"));
        assertEquals(JSONObject.quote(token[0]), args[1]);
    }

    /** The page calls facebookLogin(); Facebook's login screen returns its result (a token for userId). */
    private void facebookAnswers(int resultCode, String accessToken, String userId) throws Exception {
        page("facebookLogin");
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        Intent data = null;
        if (accessToken != null) {
            Parcelable request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
            AccessToken token = new AccessToken(accessToken, FacebookSdk.getApplicationId(), userId,
                    Arrays.asList("public_profile", "email"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
            Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
            result.setAccessible(true);
            data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token));
        }
        shadowOf(activity).receiveResult(login.intent, resultCode, data);
        // Waits for the profile request that follows a successful token.
        AppHost.settle();
    }
}
