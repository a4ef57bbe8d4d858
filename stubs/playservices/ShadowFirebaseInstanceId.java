/*
 * Stand-in for Google Play services' instance-id service (no machine here has it): a Robolectric
 * shadow of FirebaseInstanceId that gives this installation a token, issued once and kept, and hands
 * a newly issued token to the app's messaging service (the service registered for
 * com.google.firebase.MESSAGING_EVENT), as Play services does on a device.
 */
package stubs.playservices;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {

    @Implementation
    public String getToken() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences store = app.getSharedPreferences("play_services_instance_id", Context.MODE_PRIVATE);
        String token = store.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + ":APA91b" + UUID.randomUUID().toString().replace("-", "");
            store.edit().putString("token", token).putString("id", token.substring(0, 11)).commit();
            deliverNewToken(app, token);
        }
        return token;
    }

    @Implementation
    public Task<InstanceIdResult> getInstanceId() {
        final String token = getToken();
        final String id = RuntimeEnvironment.getApplication().getSharedPreferences("play_services_instance_id", Context.MODE_PRIVATE).getString("id", null);
        return Tasks.forResult(new InstanceIdResult() {
            @Override public String getId() { return id; }
            @Override public String getToken() { return token; }
        });
    }

    /** On the main looper, whichever thread asked for the token, as Play services starts the service. */
    private static void deliverNewToken(Application app, String token) {
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        for (ResolveInfo info : services) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    Class<? extends FirebaseMessagingService> cls =
                            Class.forName(info.serviceInfo.name).asSubclass(FirebaseMessagingService.class);
                    Robolectric.buildService(cls).create().get().onNewToken(token);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }
}
