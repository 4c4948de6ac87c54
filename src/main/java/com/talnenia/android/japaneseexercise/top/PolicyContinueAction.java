/*
 * Kotlin-style no-argument function handed to the policy screen; invoking it creates the
 * TopActivity tab fragments and then shows the checked tab's fragment, in that order.
 */
package com.talnenia.android.japaneseexercise.top;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PolicyContinueAction extends Lambda implements Function0 {

    final TopActivity activity;

    PolicyContinueAction(TopActivity activity) {
        super(0);
        this.activity = activity;
    }

    public final void onPolicyAgreed() {
        TopActivity.runInitFragments(this.activity);
        TopActivity.syncTabSelection(this.activity);
    }

    @Override
    public Object invoke() {
        onPolicyAgreed();
        return Unit.INSTANCE;
    }
}
