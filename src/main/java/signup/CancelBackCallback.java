package signup;

import cb.t_2;

import app.functions.a_2;

import nb.g_2;

/**
 * Shared no-op callback, stored before the logout request starts.
 */
final class CancelBackCallback extends g_2 implements a_2 {

    public static final CancelBackCallback INSTANCE = new CancelBackCallback();

    CancelBackCallback() {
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
