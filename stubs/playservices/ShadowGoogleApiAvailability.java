/*
 * Stand-in for Google Play services on the device (no machine here has it): a Robolectric shadow
 * that answers GoogleApiAvailability as a device with Play services does. Listed in the tests'
 * robolectric.properties; the app's code is not aware of it.
 */
package stubs.playservices;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
