package app.core;

import android.content.Context;

import bc.e0_2;
import bc.h0_2;
import bc.u_2;
import bc.x_2;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import nb.f_2;

import network.HttpClientProvider;

/**
 * Static helpers that fetch response text; every request is built through buildRequest, so it
 * always picks up the API key stored in AppPreferences.
 */
public final class ApiClient {
    public static final x_2 addTimestampParam(x_2 url) {
        f_2.e(url, "<this>");
        // No time zone is set, so the stamp uses device-local time; 24-hour fields make it 14
        // digits, ending in 140509 at 14:05:09.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Date now = new Date();
        return url.k()
                .b("time", dateFormat.format(now))
                .c();
    }

    public static final String fetchText(Context ctx, String url) throws IOException {
        f_2.e(ctx, "ctx");
        f_2.e(url, "url");
        return fetchTextOptionallyTimestamped(ctx, url, false);
    }

    /**
     * When converting url yields null, this returns an empty string and makes no request.
     */
    public static final String fetchTextOptionallyTimestamped(Context ctx, String url, boolean useTimestamp) throws IOException {
        f_2.e(ctx, "ctx");
        f_2.e(url, "url");
        x_2 httpUrl = x_2.l.f(url);
        if (httpUrl != null) {
            // The time parameter is added only when useTimestamp is true.
            x_2 timestampedUrl = useTimestamp ? addTimestampParam(httpUrl) : null;
            if (timestampedUrl != null) {
                httpUrl = timestampedUrl;
            }
            e0_2 request = buildRequest(ctx, httpUrl).b();
            h0_2 responseBody = HttpClientProvider.getInstance().getClient()
                    .a(request).l().c();
            // A response with no body throws NullPointerException here rather than returning null
            // text.
            Objects.requireNonNull(responseBody);
            return responseBody.r();
        }
        return "";
    }

    public static final String fetchTextWithParams(Context ctx, String url, Map<String, String> formParams) throws IOException {
        f_2.e(ctx, "ctx");
        f_2.e(url, "url");
        f_2.e(formParams, "params");
        u_2.a_2 formBuilder = new u_2.a_2(null, 1, null);
        // Fields are added in the map's iteration order.
        Iterator<Map.Entry<String, String>> iterator = formParams.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            formBuilder.a(next.getKey(), next.getValue());
        }
        u_2 formBody = formBuilder.c();
        e0_2 request = buildRequest(ctx, x_2.l.d(url))
                .k(formBody)
                .b();
        h0_2 responseBody = HttpClientProvider.getInstance().getClient()
                .a(request).l().c();
        Objects.requireNonNull(responseBody);
        return responseBody.r();
    }

    public static final e0_2.a_2 buildRequest(Context ctx, x_2 url) {
        f_2.e(ctx, "ctx");
        f_2.e(url, "url");
        String apiKey = AppPreferences.getAPIKey(ctx);
        f_2.d(apiKey, "getAPIKey(ctx)");
        return new e0_2.a_2().n(url).a("apikey", apiKey);
    }
}
