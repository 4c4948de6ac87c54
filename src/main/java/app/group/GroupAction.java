/*
 * Lists the actions offered for a group and supplies their localized labels. Companion.getLabels
 * builds the label array in the same order as the constants, so a position picked from that array
 * can be turned back into an action with fromIndex.
 */
package app.group;

import kotlin.NoWhenBranchMatchedException;

import com.talnenia.android.japaneseexercise.MJApp;

import jp.co.akademia.missionjapanese.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.ArraysKt;

public enum GroupAction {
    OPEN,
    DELETE,
    CANCEL;

    public static final Companion Companion;

    /**
     * Each call reads the label from a string resource through MJApp's context.
     */
    @Override
    public String toString() {
        switch(this) {
            case CANCEL: {
                String str = MJApp.Companion.getContext().getString(R.string.action_cancel);
                Intrinsics.checkNotNullExpressionValue(str, "MJApp.context.getString(R.string.action_cancel)");
                return str;
            }
            case DELETE: {
                String str = MJApp.Companion.getContext().getString(R.string.action_delete);
                Intrinsics.checkNotNullExpressionValue(str, "MJApp.context.getString(R.string.action_delete)");
                return str;
            }
            case OPEN: {
                String str = MJApp.Companion.getContext().getString(R.string.action_open);
                Intrinsics.checkNotNullExpressionValue(str, "MJApp.context.getString(R.string.action_open)");
                return str;
            }
        }
        throw new NoWhenBranchMatchedException();
    }

    static {
        Companion = new Companion(null);
    }

    public static final class Companion {
        private Companion() {

        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * The array is built in declaration order, which matches values(), so labels[i] and
         * fromIndex(i) refer to the same action. Reordering either side breaks that pairing.
         */
        public final String[] getLabels() {
            return new String[]{GroupAction.OPEN.toString(), GroupAction.DELETE.toString(), GroupAction.CANCEL.toString()};
        }

        // out-of-range indexes fall back to CANCEL
        public final GroupAction fromIndex(int n) {
            GroupAction values[] = GroupAction.values();

            // With three constants getLastIndex is 2: fromIndex(1) gives DELETE, while 3 or -1
            // give CANCEL.
            if(n >= 0 && n <= ArraysKt.getLastIndex(values)) {
                return values[n];
            }
            return GroupAction.CANCEL;
        }
    }
}
