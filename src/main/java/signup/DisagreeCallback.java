package signup;

import cb.t_2;

import app.functions.a_2;

import nb.g_2;

/**
 * Shared no-op callback, stored before the profile check starts.
 */
final class DisagreeCallback extends g_2 implements a_2 {

    public static final DisagreeCallback INSTANCE = new DisagreeCallback();

    DisagreeCallback() {
        super(0);
    }

    public final void perform() {

        // Nothing to do.
    }

    @Override
    public Object b() {

        this.perform();

        return t_2.a;
    }
}
