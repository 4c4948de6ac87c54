/*
 * Formats an OkHttp cookie as text through OkHttp's internal toString; a null cookie throws.
 */
package cookies;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Cookie;

public final class CookieKt {
    public static final String cookieText(Cookie cookie, boolean flag) {
        Intrinsics.checkNotNullParameter(cookie, "cookie");
        return cookie.toString$okhttp(flag);
    }
}
