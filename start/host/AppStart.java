/*
 * The start: Robolectric launches MainActivity as the launcher does (optionally with an app-link
 * Uri, -Dstart.uri=...), the device and the user play their part, and each screen reached is
 * printed as a user would see it. A dialog is answered with the button named by -Dstart.button,
 * else its positive one. It holds no logic of the app and asserts nothing.
 *
 *   mvn -q test -Dtest=AppStart [-Dstart.uri='gawehaja://webview?url=/m/letter/list.php'] [-Dstart.button=종료]
 */
package host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dorlero.android.app.gawehaja.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.server.AppServerStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * A runnable walk through the app rather than a check. Its one test launches the app, then plays
 * up to five screens in turn. On each screen it prints what is shown and answers dialogs,
 * snackbars and permission prompts, until the app starts a screen of its own package or goes
 * quiet.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Holds everything already printed or answered: dialogs, fragments, snackbars, loaded URLs and
     * notifications. It is kept across screens so each item is reported and pressed once. A URL
     * loaded again on a later screen is not printed again, since strings compare by value.
     */
    private final Set<Object> shown = new HashSet<>();

    @Test
    public void start() throws Exception {
        AppServerStub server = AppHost.startServer();
        try {
            // Singletons and providers are reset before launch, as Android creates providers
            // before the first activity. The server starts first and is stopped in finally, even
            // when a screen throws.
            AppHost.startProviders();
            Activity activity = AppHost.launch(System.getProperty("start.uri")).get();
            // The cap of five screens ends the run even if screens keep starting each other.
            for (int screen = 0; activity != null && screen < 5; screen++) {
                activity = play(activity);
            }
        } finally {
            server.stop();
        }
    }

    /** Shows one screen until it settles and returns the app's next screen, if one was started. */
    private Activity play(Activity activity) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName());
        TextView status = activity.findViewById(R.id.status_bar);
        if (status != null) {
            System.out.println("status: " + status.getText());
            // Later status changes are printed as they happen, so a message still appears in the
            // log if it is replaced before the screen settles.
            status.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) { System.out.println("status: " + s); }
            });
        }
        if (activity instanceof FragmentActivity) {
            // Settling first lets a dialog fragment added during startup be committed before it is
            // looked up by tag.
            AppHost.settle();
            if (((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("permissionAgreeDialog") != null) {
                System.out.println("dialog: permission agree -> pressing its button; the device grants what it asks");
                AppHost.agreeToPermissions((FragmentActivity) activity);
            }
        }
        Intent next = null;
        // Each round settles the app, prints what changed and looks for a started screen, with at
        // most ten rounds. The loop ends early when no dialog was answered and no snackbar
        // pressed, since without input the app is taken to have nothing more to show.
        for (int round = 0; round < 10 && next == null; round++) {
            AppHost.settle();
            printWebView(activity);
            printNotifications(activity);
            next = AppHost.nextStarted(activity);
            if (next == null && !answerDialogs(activity) && !printSnackbar(activity)) {
                break;
            }
        }
        if (next == null) {
            return null;
        }
        System.out.println("next activity: " + next.getComponent() + " data=" + next.getData() + " extras=" + extras(next));
        // An intent with no component, or one aimed at another package, is printed but not
        // followed, which ends the run.
        if (next.getComponent() == null || !next.getComponent().getPackageName().equals(activity.getPackageName())) {
            return null;
        }
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    private boolean answerDialogs(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is examined. When there is none, it is hidden, or it was already
        // handled, the dialog fragments are tried instead.
        if (dialog == null || !dialog.isShowing() || !shown.add(dialog)) {
            return answerDialogFragments(activity);
        }
        View root = dialog.getWindow().getDecorView();
        System.out.println("dialog: " + texts(root));
        if (dialog instanceof AlertDialog) {
            String wanted = System.getProperty("start.button");
            // The positive button is the default. Any button whose text equals start.button
            // replaces it, and if several match, the last in positive, negative, neutral order
            // wins.
            int[] which = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
            Button press = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
            for (int w : which) {
                Button b = ((AlertDialog) dialog).getButton(w);
                if (b != null && wanted != null && wanted.contentEquals(b.getText())) {
                    press = b;
                }
            }
            System.out.println("  pressing: " + press.getText());
            AppHost.tap(press);
        }
        // A dialog that is not an AlertDialog is only printed, but it still counts as handled, so
        // the round loop keeps going.
        return true;
    }

    /** The app's own dialog fragments (update, push): prints them and presses the named or OK button. */
    private boolean answerDialogFragments(Activity activity) {
        // These are framework fragments from getFragmentManager(), not the support library's. Only
        // the first unseen one with a view is handled per call.
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            View view = fragment.getView();
            if (view == null || !shown.add(fragment)) {
                continue;
            }
            System.out.println("dialog: " + texts(view));
            View button = view.findViewById(R.id.dialogButtonOK);
            View cancel = view.findViewById(R.id.dialogButtonCancel);
            String wanted = System.getProperty("start.button");
            // start.button selects Cancel only by matching its label. Otherwise OK is pressed, and
            // only when it is visible.
            if (wanted != null && cancel instanceof TextView && wanted.contentEquals(((TextView) cancel).getText())) {
                button = cancel;
            }
            if (button != null && button.getVisibility() == View.VISIBLE) {
                System.out.println("  pressing: " + ((TextView) button).getText());
                AppHost.tap(button);
            }
            return true;
        }
        return false;
    }

    private boolean printSnackbar(Activity activity) {
        // The snackbar is found by class simple name anywhere in the window's view tree, and its
        // action button is pressed.
        View bar = find(activity.getWindow().getDecorView(), "SnackbarLayout");
        if (bar == null || !shown.add(bar)) {
            return false;
        }
        System.out.println("snackbar: " + texts(bar));
        View action = bar.findViewById(com.google.android.material.R.id.snackbar_action);
        System.out.println("  pressing: " + ((TextView) action).getText());
        AppHost.tap(action);
        return true;
    }

    private void printWebView(Activity activity) {
        View view = activity.findViewById(R.id.webview);
        if (view instanceof WebView) {
            // Only the last loaded URL is visible here, so a URL loaded and then replaced between
            // two settles is never printed.
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            if (url != null && shown.add(url)) {
                System.out.println("web view loads: " + url);
                System.out.println("  headers: " + shadowOf((WebView) view).getLastAdditionalHttpHeaders());
                System.out.println("  cookies: " + CookieManager.getInstance().getCookie(url));
                Object bridge = shadowOf((WebView) view).getJavascriptInterface("android");
                System.out.println("  JavaScript bridge window.android: " + (bridge == null ? "none" : bridge.getClass().getSimpleName()));
            }
        }
    }

    private void printNotifications(Activity activity) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (shown.add(n)) {
                System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    /**
     * Searches depth-first, parent before children, and returns the first view whose class simple
     * name matches, or null.
     */
    private static View find(View view, String simpleName) {
        if (view.getClass().getSimpleName().equals(simpleName)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), simpleName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Collects visible, non-empty TextViews in tree order, including buttons since they are
        // TextViews. A hidden group hides everything it contains.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    private static String extras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return "{}";
        }
        StringBuilder out = new StringBuilder("{");
        for (String key : extras.keySet()) {
            // A separator goes before every entry but the first, because after the opening brace
            // alone the builder's length is 1.
            out.append(out.length() > 1 ? ", " : "").append(key).append('=').append(extras.get(key));
        }
        return out.append('}').toString();
    }
}
