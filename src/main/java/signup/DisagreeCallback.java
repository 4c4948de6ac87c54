/*
 * Zero-argument Kotlin function object whose invoke runs an empty perform and returns Unit; the
 * single shared INSTANCE holds no state.
 */
package signup;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class DisagreeCallback extends Lambda implements Function0 {

    public static final DisagreeCallback INSTANCE = new DisagreeCallback();

    DisagreeCallback() {
        super(0);
    }

    public final void perform() {

        // Nothing to do.
    }

    @Override
    public Object invoke() {

        this.perform();

        return Unit.INSTANCE;
    }
}
