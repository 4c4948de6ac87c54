/*
 * Models a group parsed from a JSON object and derives a display status and colour from its flags.
 * The constructor reads each key on its own, so a missing or mistyped key only drops that one
 * field to its default instead of failing the whole parse. getStatus folds the nullable isPrivate,
 * enabled, approved and isActive flags into one GroupStatus. getStatusColor and
 * GroupStatus.toString then turn that status into a colour and a localized label. The object is
 * Serializable so it can travel in a Bundle, but the raw JSON is transient and does not survive
 * serialization.
 */
package app.group;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Result;
import kotlin.ResultKt;

import androidx.core.content.ContextCompat;

import com.talnenia.android.japaneseexercise.MJApp;

import java.io.Serializable;

import jp.co.akademia.missionjapanese.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class Group implements Serializable {
    /**
     * The constants follow the order in which getStatus tests the flags. toString looks up a
     * string resource through MJApp's context on every call instead of caching it.
     */
    public enum GroupStatus {
        AVAILABLE,
        WAITING_APPROVAL,
        INTENTIONALLY_UNAVAILABLE,
        DISABLED;

        public static final Companion Companion = new Companion(null);

        @Override
        public String toString() {
            switch(this) {
                case AVAILABLE: {
                    String str = MJApp.Companion.getContext().getString(R.string.group_status_available);
                    Intrinsics.checkNotNullExpressionValue(str, "MJApp.context.getString(…g.group_status_available)");
                    return str;
                }
                case WAITING_APPROVAL: {
                    String str = MJApp.Companion.getContext().getString(R.string.group_status_waiting);
                    Intrinsics.checkNotNullExpressionValue(str, "MJApp.context.getString(…ing.group_status_waiting)");
                    return str;
                }
                case INTENTIONALLY_UNAVAILABLE: {
                    String str = MJApp.Companion.getContext().getString(R.string.group_status_unavailable);
                    Intrinsics.checkNotNullExpressionValue(str, "MJApp.context.getString(…group_status_unavailable)");
                    return str;
                }
                case DISABLED: {
                    String str = MJApp.Companion.getContext().getString(R.string.group_status_disabled);
                    Intrinsics.checkNotNullExpressionValue(str, "MJApp.context.getString(…ng.group_status_disabled)");
                    return str;
                }
            }
            // Reached only if a constant is added without a matching case, because each of the
            // four constants returns above.
            throw new NoWhenBranchMatchedException();
        }

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker defaultConstructorMarker) {
                this();
            }
        }
    }

    /**
     * Transient, so Java serialization skips it. After a Group is restored from a Bundle this
     * field is null, while the parsed fields below keep their values.
     */
    private final transient JSONObject json;
    private int id;
    private String name;
    private String locale;
    private int appId;
    /**
     * Kept as a nullable Boolean, like the next three flags. Null means the key was absent or not
     * a boolean, and getStatus treats null the same as false.
     */
    private Boolean enabled;
    private Boolean isPrivate;
    private Boolean approved;
    private Boolean isActive;
    private GroupFunctions functions;

    /**
     * Each block below tries one getter, turns any Throwable into a failure marker and maps that
     * failure to a default: 0 for id and app_id, an empty string for name and locale, null for the
     * four flags, and an all-false GroupFunctions. For example, {"id":7} yields id 7, an empty
     * name, enabled null and a status of DISABLED.
     */
    public Group(JSONObject jsonObject) {
        Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");
        json = jsonObject;
        int i = 0;

        Object result;

        try {
            Result.Companion companion = Result.Companion;
            result = jsonObject.getInt("id");
            result = (result);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            result = (ResultKt.createFailure(e));
        }

        if((result instanceof Result.Failure)) {
            result = null;
        }

        Integer value = (Integer)result;

        if(value != null) {
            i = value.intValue();
        }
        id = i;

        try {
            Result.Companion companion = Result.Companion;
            result = json.getString("name");
            result = (result);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            result = (ResultKt.createFailure(e));
        }

        if((result instanceof Result.Failure)) {
            result = null;
        }

        String nameString = (String)result;

        if(nameString == null) {
            nameString = "";
        }
        name = nameString;

        try {
            Result.Companion companion = Result.Companion;
            result = json.getString("locale");
            result = (result);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            result = (ResultKt.createFailure(e));
        }

        String localeString = (result instanceof Result.Failure) ? null : (String)result;
        if(localeString == null) {
            localeString = "";
        }
        locale = localeString;

        try {
            Result.Companion companion = Result.Companion;
            result = json.getInt("app_id");
            result = (result);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            result = (ResultKt.createFailure(e));
        }

        value = (result instanceof Result.Failure) ? null : (Integer)result;

        appId = value != null ? value.intValue() : 0;

        try {
            Result.Companion companion = Result.Companion;
            result = json.getBoolean("enabled");
            result = (result);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            result = (ResultKt.createFailure(e));
        }

        enabled =  (Boolean)((result instanceof Result.Failure) ? null : result);

        try {
            Result.Companion companion = Result.Companion;
            result = json.getBoolean("is_private");
            result = (result);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            result = (ResultKt.createFailure(e));
        }

        isPrivate =  (Boolean)((result instanceof Result.Failure) ? null : result);

        try {
            Result.Companion companion = Result.Companion;
            result = json.getBoolean("approved");
            result = (result);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            result = (ResultKt.createFailure(e));
        }

        approved =  (Boolean)((result instanceof Result.Failure) ? null : result);

        try {
            Result.Companion companion = Result.Companion;
            result = json.getBoolean("is_active");
            result = (result);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            result = (ResultKt.createFailure(e));
        }

        isActive =  (Boolean)((result instanceof Result.Failure) ? null : result);

        try {
            Result.Companion companion = Result.Companion;
            // If "functions" is missing or is not an object, getJSONObject throws and the empty
            // GroupFunctions below is used instead. An object with missing keys still goes through
            // GroupFunctions, which defaults those keys itself.
            result = json.getJSONObject("functions");
            Intrinsics.checkNotNullExpressionValue(result, "jsonObject.getJSONObject(\"functions\")");
            result = (new GroupFunctions((JSONObject)result));
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            result = (ResultKt.createFailure(e));
        }
        if((result instanceof Result.Failure)) {
            result = null;
        }

        GroupFunctions obj = (GroupFunctions)result;

        if(obj == null) {
            obj = new GroupFunctions(new JSONObject());
        }
        functions = obj;
    }

    public final int getAppId() {
        return appId;
    }

    /**
     * Maps getStatus to a colour int. WAITING_APPROVAL is the only status whose colour also
     * depends on a raw flag.
     */
    public final int getStatusColor() {
        int color;
        switch(getStatus()) {
            case AVAILABLE: {
                color = -16777216;  // Color.BLACK
                return color;
            }
            case WAITING_APPROVAL: {
                // getStatus returns WAITING_APPROVAL when enabled is TRUE but approved is not, so
                // isActive can still be TRUE here. That case gets blue; otherwise the mandarin
                // colour resource is read through MJApp's context.
                if(Intrinsics.areEqual(isActive, Boolean.TRUE)) {
                    color = -16776961;  // Color.BLUE
                }
                else {
                    color = ContextCompat.getColor(MJApp.Companion.getContext(), R.color.mandarin);
                }
                return color;
            }
            case INTENTIONALLY_UNAVAILABLE: {
                color = 0xFFFF0000;
                return color;
            }
            case DISABLED: {
                color = -7829368;  // Color.GRAY
                return color;
            }
        }
        throw new NoWhenBranchMatchedException();
    }

    public final GroupFunctions getFunctions() {
        return functions;
    }

    public final int getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    /**
     * A private group (isPrivate exactly TRUE) is AVAILABLE without the other flags being checked.
     * Otherwise the first flag that is not TRUE decides, in the order enabled, approved, isActive.
     * For example, enabled true with approved null gives WAITING_APPROVAL, and all three true
     * gives AVAILABLE.
     */
    public final GroupStatus getStatus() {
        if(!Intrinsics.areEqual(isPrivate, Boolean.TRUE)) {
            if(!Intrinsics.areEqual(enabled, Boolean.TRUE)) {
                return GroupStatus.DISABLED;
            }
            if(!Intrinsics.areEqual(approved, Boolean.TRUE)) {
                return GroupStatus.WAITING_APPROVAL;
            }
            if(!Intrinsics.areEqual(isActive, Boolean.TRUE)) {
                return GroupStatus.INTENTIONALLY_UNAVAILABLE;
            }
        }
        return GroupStatus.AVAILABLE;
    }

    /**
     * Returns the raw nullable flag, so callers see null for groups whose JSON lacked a boolean
     * is_private.
     */
    public final Boolean getIsPrivate() {
        return isPrivate;
    }
}
