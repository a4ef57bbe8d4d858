/*
 * Robolectric tests that drive the app's startup screen end to end against a local stub server
 * started fresh for each test. They check that every startup step runs and that the app link is
 * handed on to the web screen. They also check that a failed network, registration, version or
 * timeout step shows a dialog or snackbar that lets the user continue or quit. The private helpers
 * chain the sequence each test needs: launch with the link, settle, agree to permissions, settle,
 * then wait for the next started intent and check it.
 */
package com.dorlero.android.app.gawehaja;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Parcel;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorlero.android.lib.template.activity.GenericMainActivity;
import com.dorlero.android.lib.template.domain.entity.AndroidAppVersion;
import com.dorlero.android.lib.template.utils.OAuthHandler;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.AppHost;
import stubs.server.AppServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The startup, MainActivity -> MainActivityGawe -> GenericMainActivity -> WebViewActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * App link every launch carries; assertWebScreenNext expects the web screen intent's data to
     * equal it unchanged.
     */
    private static final String LINK = "gawehaja://webview?url=/m/letter/list.php";
    private final Application app = RuntimeEnvironment.getApplication();
    private AppServerStub server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        AppHost.startProviders();
    }

    @After
    public void tearDown() {
        // Tests that stop the server themselves set the field to null, so it is not stopped a
        // second time here.
        if (server != null) server.stop();
    }

    @Test
    public void startupRunsEveryStepAndHandsTheAppLinkToTheWebScreen() {
        // Tokens are stored before launch so the login step finds a session the stub server knows;
        // tokens[0] goes in as the access token and tokens[1] as the refresh token.
        String[] tokens = server.issueTokens("tester");
        OAuthHandler.getInstance(app).tokenUtils().accessToken(tokens[0]).refreshToken(tokens[1]);
        MainActivity activity = AppHost.launch(LINK).get();
        // The listener is attached only after launch, so the list holds the texts set while the
        // test settles; the assertion below expects exactly five of them, in order.
        List<String> status = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.status_bar)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { status.add(s.toString()); }
        });
        AppHost.settle();
        // The permission dialog is still up at this point, and its location icon must use the icon
        // font loaded from the assets.
        TextView icon = activity.getSupportFragmentManager().findFragmentByTag("permissionAgreeDialog").getView()
                .findViewById(R.id.textview_permission_agree_location_icon);
        assertEquals(Typeface.createFromAsset(app.getAssets(), "fontawesome-webfont.ttf"), icon.getTypeface());

        AppHost.agreeToPermissions(activity);
        AppHost.settle();

        assertWebScreenNext(activity);
        assertEquals(List.of("네트워크 연결 상태 확인 중...", "앱 등록 확인 중...", "로그인 상태 확인 중...",
                "자동 로그인 성공", "업데이트 확인 중..."), status);
        SharedPreferences prefs = prefs();
        assertTrue(prefs.getBoolean("everExecuted", false));
        assertEquals("tester", prefs.getString("userId", null));
        assertTrue(server.sessions().containsValue("tester"));
        // Exactly one device registration, carrying this process's Firebase token, is expected
        // after one startup.
        assertEquals(1, server.devices().size());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.devices().get(0).regId);
    }

    @Test
    public void aFailedStepOffersToGoOnAnyway() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the first step fails; the original info is kept so the second
        // half can restore it.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity offline = start().get();
        pressContinue(offline, "네트워크에 연결되어 있지 않습니다. 무시하고 계속할까요?");
        assertWebScreenNext(offline);

        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network back but nothing listening, the registration step fails with a dialog
        // and then the version check fails with a snackbar, and the app records that the install
        // history still needs registering.
        server.stop();
        server = null;
        MainActivity serverDown = start().get();
        pressDialogButton("무시하고 계속");
        pressContinue(serverDown, "네트워크 장애로 인해 버전 정보를 확인할 수 없습니다. 무시하고 계속할까요?");
        assertWebScreenNext(serverDown);
        assertTrue(prefs().getBoolean("needRegisterInstallHistory", false));
    }

    @Test
    public void aDeviceTheServerRefusesMayGoOnOrQuit() {
        // The stub answers device registration with registered false, which raises the
        // registration error dialog on each start below.
        server.putFile("/m/include/ajax/register_device.php",
                "{\"registered\":false}".getBytes(StandardCharsets.UTF_8), null, null);
        MainActivity first = start().get();
        pressDialogButton("무시하고 계속");
        assertWebScreenNext(first);

        MainActivity second = start().get();
        // Quitting must finish the activity without starting another screen or showing a snackbar.
        pressDialogButton("종료");
        assertTrue(second.isFinishing());
        assertNull(AppHost.nextStarted(second));
        assertNull(second.findViewById(com.google.android.material.R.id.snackbar_text));
    }

    @Test
    public void aNewerVersionAsksToUpdateAndOnlyAForcedOneCannotBePutOff() throws Exception {
        // Version code 277 is not forced, so the dialog keeps its later button and tapping it lets
        // startup go on to the web screen.
        server.addAppVersion(277, "1.0.1", false, null);
        MainActivity optional = start().get();
        View later = updateDialog(optional).findViewById(R.id.dialogButtonCancel);
        assertEquals(View.VISIBLE, later.getVisibility());
        AppHost.tap(later);
        assertWebScreenNext(optional);

        // A forced version 278 hides the later button and holds startup: nothing is started while
        // the dialog is open.
        server.addAppVersion(278, "1.0.2", true, null);
        ActivityController<MainActivity> forced = start();
        assertEquals(View.GONE, updateDialog(forced.get()).findViewById(R.id.dialogButtonCancel).getVisibility());
        assertNull(AppHost.nextStarted(forced.get()));
        // The version the dialog holds goes through a parcel, as saved state does.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(((GenericMainActivity.UpdateRequiredDialogFragment) forced.get().getFragmentManager()
                .findFragmentByTag("updateRequiredDialog")).getVersion(), 0);
        parcel.setDataPosition(0);
        assertEquals(278, parcel.<AndroidAppVersion>readParcelable(AndroidAppVersion.class.getClassLoader()).getVersionCode());

        // Left unanswered past the startup's 7 s limit, turned with the device, then answered: only the store opens.
        Thread.sleep(7_500);
        // Sleeping on the test thread lets real time pass; settling then runs what the startup
        // scheduled, and no timeout snackbar may appear while the forced dialog is open.
        AppHost.settle();
        assertNull(forced.get().findViewById(com.google.android.material.R.id.snackbar_text));
        // Recreating the activity must bring the dialog back from saved state, still without
        // starting anything.
        forced.recreate();
        View again = updateDialog(forced.get());
        assertNull(AppHost.nextStarted(forced.get()));
        AppHost.tap(again.findViewById(R.id.dialogButtonOK));
        // OK opens the store page for this package, and only once: the next poll finds no further
        // intent.
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), AppHost.nextStarted(forced.get()).getData());
        assertNull(AppHost.nextStarted(forced.get()));
        forced.destroy();
    }

    @Test
    public void aServerThatStopsAnsweringOffersToGoOnWithoutACrash() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Exceptions thrown on background threads are collected here instead of ending the run;
        // the previous handler is put back in finally.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // The port is kept so a socket can take it over once the stub is stopped.
        int port = server.port();
        server.stop();
        server = null;
        try {
            // Started while the port is closed, so registration fails at once and its error dialog
            // appears.
            MainActivity activity = start().get();
            // Nothing ever calls accept on this socket, so connections wait in its backlog of 50
            // and requests get no reply, which leads to the timeout snackbar below.
            try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
                pressDialogButton("무시하고 계속");
                pressContinue(activity, "서버의 응답이 없거나 너무 느립니다. 네트워크 상태가 양호하지 않을 수 있습니다. 무시하고 계속할까요?");
                // Keeps settling for up to 5 s, stopping early as soon as any crash is caught.
                for (long end = System.currentTimeMillis() + 5_000; crashes.isEmpty() && System.currentTimeMillis() < end; ) {
                    AppHost.settle();
                }
            }
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    /**
     * Launches with the link, lets startup run to the permission dialog, agrees, and lets the
     * steps that follow run.
     */
    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = AppHost.launch(LINK);
        AppHost.settle();
        AppHost.agreeToPermissions(controller.get());
        AppHost.settle();
        return controller;
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the app keeps its startup flags and user id in this store.
        return app.getSharedPreferences("appSettings", 0);
    }

    private static View updateDialog(MainActivity activity) {
        // Waits until the framework fragment manager holds the update dialog and the dialog has a
        // view.
        return AppHost.await(() -> {
            android.app.Fragment dialog = activity.getFragmentManager().findFragmentByTag("updateRequiredDialog");
            return dialog == null ? null : dialog.getView();
        });
    }

    /**
     * Each dialog this is used for must carry the registration error title. Any text other than
     * the positive button's label taps the negative button.
     */
    private static void pressDialogButton(String text) {
        AlertDialog dialog = AppHost.await(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.isShowing() ? latest : null;
        });
        assertEquals("앱 등록 오류", shadowOf(dialog).getTitle().toString());
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        AppHost.tap(text.contentEquals(positive.getText()) ? positive : dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
    }

    private static void pressContinue(MainActivity activity, String message) {
        // Waits for the material snackbar's text view, checks its message and its action label,
        // then taps the action.
        TextView text = AppHost.await(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text));
        assertEquals(message, text.getText().toString());
        TextView action = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("계속", action.getText().toString());
        AppHost.tap(action);
    }

    private static void assertWebScreenNext(MainActivity activity) {
        // The intent must target WebViewActivity and carry the original link as its data.
        Intent next = AppHost.await(() -> AppHost.nextStarted(activity));
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LINK, next.getDataString());
    }
}
