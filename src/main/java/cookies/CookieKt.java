package cookies;

import bc.o_2;

import nb.f_2;

public final class CookieKt {
    /**
     * Returns the text of the given cookie, passing flag through unchanged.
     */
    public static final String cookieText(o_2 cookie, boolean flag) {
        f_2.e(cookie, "cookie");
        return cookie.g(flag);
    }
}
