/*
 * Checks that ApiClient's shared HTTP client broadcasts an invalid-session intent when the server
 * refuses the API key, and a connection-failure intent when the server cannot be reached. Every
 * broadcast must be limited to the app's own package.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.FormBody;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aRefusedKeyOrAnUnreachableServerIsBroadcast() throws Exception {
        String key = server.addUser("learner@example.com", "secret");
        assertEquals(200, register(key));
        // An empty key and an unknown key both get 401, yet the assertion below expects only one
        // invalid-session intent for the two.
        assertEquals(401, register(""));
        assertEquals(401, register("stale-key"));
        // With the server down the call throws IOException, which should produce the
        // connection-failure broadcast.
        server.shutdown();
        try {
            register(key);
        } catch (IOException expected) {
            // the request fails, and the screens are told why
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(List.of(ApiClient.ACTION_INVALID_SESSION, ApiClient.ACTION_CONNECTION_FAILURE),
                sent.stream().map(Intent::getAction).collect(Collectors.toList()));
        // Each intent must carry this package as its target, so other apps cannot receive it.
        assertTrue(sent.stream().allMatch(intent -> app.getPackageName().equals(intent.getPackage())));
    }

    /**
     * Posts the device registration form with the given key and returns only the HTTP status code.
     */
    private int register(String apiKey) throws IOException {
        Request request = new Request.Builder()
                .url("https://service.example/api/v1/device.json")
                .addHeader("apikey", apiKey)
                .post(new FormBody.Builder().add("device_token", "t").add("platform", "android").build())
                .build();
        return ApiClient.getInstance().getClient().newCall(request).execute().code();
    }
}
