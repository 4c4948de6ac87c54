package api;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.talnenia.android.japaneseexercise.MJApp;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds the one OkHttpClient that the app's requests go through. Its client tells the open
 * screens when a request cannot reach the server ("BasicHttpClient_ConnectionFailure") and when
 * the server refuses the stored API key ("BasicHttpClient_IsInvalidSession"); SessionErrorActivity
 * listens for both.
 */
public final class ApiClient {
    public static final String ACTION_CONNECTION_FAILURE = "BasicHttpClient_ConnectionFailure";
    public static final String ACTION_INVALID_SESSION = "BasicHttpClient_IsInvalidSession";

    public static final ApiClient instance = new ApiClient();

    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(ApiClient::reportFailures)
            .build();

    private ApiClient() {}

    public static ApiClient getInstance() {
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public OkHttpClient getHttpClient() {
        return client;
    }

    private static Response reportFailures(@NonNull Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            broadcast(new Intent(ACTION_CONNECTION_FAILURE)
                    .putExtra("failureReason", e.getClass().getSimpleName())
                    .putExtra("failureDescription", e.getLocalizedMessage()));
            throw e;
        }
        // A key that was sent and refused means the session is no longer valid.
        String apiKey = request.header("apikey");
        if (response.code() == 401 && apiKey != null && !apiKey.isEmpty()) {
            broadcast(new Intent(ACTION_INVALID_SESSION));
        }
        return response;
    }

    private static void broadcast(Intent intent) {
        Context context = MJApp.getAppContext();
        if (context != null) {
            context.sendBroadcast(intent.setPackage(context.getPackageName()));
        }
    }
}
