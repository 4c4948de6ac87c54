/*
 * Sends blocking HTTP requests through the shared client from api.ApiClient and returns each
 * response body as a string. Every request starts from buildRequest, which sets the URL and adds
 * an "apikey" header read from AppPreferences. fetchText and fetchTextOptionallyTimestamped send
 * GETs, and the latter can first append a "time" query parameter through addTimestampParam.
 * fetchTextWithParams POSTs a form-encoded body instead. Each call runs on the caller's thread
 * until the whole body has been read.
 */
package app.core;

import android.content.Context;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class ApiClient {
    public static final HttpUrl addTimestampParam(HttpUrl url) {
        Intrinsics.checkNotNullParameter(url, "<this>");
        // The value is fourteen digits, year down to seconds, in the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Date now = new Date();
        return url.newBuilder()
                .addQueryParameter("time", dateFormat.format(now))
                .build();
    }

    public static final String fetchText(Context ctx, String url) throws IOException {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(url, "url");
        return fetchTextOptionallyTimestamped(ctx, url, false);
    }

    public static final String fetchTextOptionallyTimestamped(Context ctx, String url, boolean useTimestamp) throws IOException {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(url, "url");
        // parse returns null for a malformed URL, so this method returns "" instead of throwing.
        // fetchTextWithParams uses get, which throws instead.
        HttpUrl httpUrl = HttpUrl.Companion.parse(url);
        if (httpUrl != null) {
            HttpUrl timestampedUrl = useTimestamp ? addTimestampParam(httpUrl) : null;
            if (timestampedUrl != null) {
                httpUrl = timestampedUrl;
            }
            Request request = buildRequest(ctx, httpUrl).build();
            ResponseBody responseBody = api.ApiClient.getInstance().getClient()
                    .newCall(request).execute().body();
            // A missing body ends in a NullPointerException rather than an empty string.
            Objects.requireNonNull(responseBody);
            return responseBody.string();
        }
        return "";
    }

    public static final String fetchTextWithParams(Context ctx, String url, Map<String, String> formParams) throws IOException {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(formParams, "params");
        FormBody.Builder formBuilder = new FormBody.Builder();
        Iterator<Map.Entry<String, String>> iterator = formParams.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            // Fields are added in the map's iteration order, which sets their order in the request
            // body.
            formBuilder.add(next.getKey(), next.getValue());
        }
        FormBody formBody = formBuilder.build();
        Request request = buildRequest(ctx, HttpUrl.Companion.get(url))
                .post(formBody)
                .build();
        ResponseBody responseBody = api.ApiClient.getInstance().getClient()
                .newCall(request).execute().body();
        Objects.requireNonNull(responseBody);
        return responseBody.string();
    }

    public static final Request.Builder buildRequest(Context ctx, HttpUrl url) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(url, "url");
        String apiKey = AppPreferences.getApiKey(ctx);
        // Throws if the stored API key is null, so no request is built without the header value.
        Intrinsics.checkNotNullExpressionValue(apiKey, "getAPIKey(ctx)");
        return new Request.Builder().url(url).addHeader("apikey", apiKey);
    }
}
