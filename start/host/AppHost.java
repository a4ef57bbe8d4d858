/*
 * The app's host here: Robolectric plays Android and the device. It starts what Android starts
 * before the first activity (the manifest's content providers), the server stand-in, and plays
 * what a device and its user do (grant what the agree dialog asks, press buttons, let the main
 * looper and background work run). It holds no logic of the app.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import java.lang.reflect.Field;
import java.util.function.Supplier;
import androidx.fragment.app.FragmentActivity;

import com.dorlero.android.app.gawehaja.MainActivity;
import com.dorlero.android.app.gawehaja.R;
import com.dorlero.android.lib.template.SessionNetworker;
import com.dorlero.android.lib.template.utils.AccountManager;
import com.dorlero.android.lib.template.utils.OAuthHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.AppServerStub;

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {
    private AppHost() {}

    /** Starts the server stand-in on the port of R.string.domain, the app's server setting. */
    public static AppServerStub startServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return AppServerStub.start(Uri.parse(app.getString(R.string.domain)).getPort());
    }

    /**
     * Starts the app's process as Android does before the first activity: the app's singletons
     * start empty (Java statics outlive Robolectric's reset), then the manifest's content
     * providers are created.
     */
    public static void startProviders() throws Exception {
        for (Class<?> c : new Class<?>[]{AccountManager.class, OAuthHandler.class, SessionNetworker.class}) {
            Field instance = c.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
    }

    /** The launcher's intent, with an optional app-link Uri. */
    public static Intent launcherIntent(String uri) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (uri != null) {
            intent.setData(Uri.parse(uri));
        }
        return intent;
    }

    public static ActivityController<MainActivity> launch(String uri) {
        return Robolectric.buildActivity(MainActivity.class, launcherIntent(uri)).setup();
    }

    /** Runs the main looper and lets background work finish, until nothing has happened for a while. */
    public static void settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 15000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 400) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** What the app shows once its background steps have come to it (settle() alone stops at a quiet spell). */
    public static <T> T await(Supplier<T> shown) {
        T found = null;
        for (long end = System.currentTimeMillis() + 10_000; found == null && System.currentTimeMillis() < end; ) {
            settle();
            found = shown.get();
        }
        return found;
    }

    /**
     * The user presses the agree dialog's button; the device grants each permission requested (the
     * required ones, then the optional ones) and answers the request as Android's permission
     * screen does.
     */
    public static void agreeToPermissions(FragmentActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("permissionAgreeDialog");
        if (dialog == null || dialog.getView() == null) {
            return;
        }
        dialog.getView().findViewById(R.id.button_permission_agree_ok).performClick();
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            if (names == null) {
                continue;
            }
            shadowOf((Application) activity.getApplicationContext()).grantPermissions(names);
            Intent result = new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]);
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
            settle();
        }
    }

    /** The next activity the app started (permission requests, which the device answers, aside), or null. */
    public static Intent nextStarted(Activity activity) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.hasExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        return next;
    }

    /**
     * Android's routing of an intent that the screen on top started: it goes to that screen's
     * onNewIntent when it names the same activity and the manifest's launch mode or the intent's
     * flags ask for single top; otherwise a new screen is created and shown for it.
     */
    public static Activity route(ActivityController<? extends Activity> top, Intent intent) throws Exception {
        ActivityInfo info = intent.resolveActivityInfo(RuntimeEnvironment.getApplication().getPackageManager(), 0);
        boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if (singleTop && info.name.equals(top.get().getClass().getName())) {
            top.newIntent(intent);
            return top.get();
        }
        return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
    }

    /** Presses a view, as a user's tap. */
    public static void tap(View view) {
        view.performClick();
        settle();
    }
}
