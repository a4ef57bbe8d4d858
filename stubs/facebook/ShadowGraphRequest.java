/*
 * Stand-in for Facebook's Graph API servers, which cannot be had on this machine: a Robolectric
 * shadow (listed in the tests' robolectric.properties) of the real SDK's GraphRequest that opens its
 * connections at the server stand-in (stubs/server) instead of Facebook's host. The SDK builds and
 * reads each request itself; only the host changes. Setting (system property): facebook.base, the
 * stand-in's Graph URL (default http://127.0.0.1:18080/facebook). The app's code is not aware of it.
 */
package stubs.facebook;

import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GraphRequest.class)
public class ShadowGraphRequest {

    /**
     * The SDK's Graph URL (https://graph.facebook.com/v9.0/me?...) with the stand-in's base for its
     * host. Unlike Android's, the JVM's connection in chunked streaming mode cannot read a GET, so
     * that mode is left out.
     */
    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        URL standIn = new URL(System.getProperty("facebook.base", "http://127.0.0.1:18080/facebook") + url.getFile());
        HttpURLConnection connection = (HttpURLConnection) standIn.openConnection();
        connection.setRequestProperty("User-Agent", "FBAndroidSDK." + FacebookSdk.getSdkVersion());
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
