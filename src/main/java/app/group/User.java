/*
 * Parses a user record from JSON into typed fields. Each key is read separately with its own
 * fallback: 0 for id, empty strings for email, nickname and avatar name, false for status, null
 * for the login flag, and the current time for a missing creation date. The raw JSON is transient,
 * so a deserialized User keeps only the parsed values.
 */
package app.group;

import java.io.Serializable;
import java.util.Date;

import app.core.AppUtils;

import kotlin.Result;
import kotlin.ResultKt;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class User implements Serializable {
    private final transient JSONObject json;

    private int id;
    private String email;
    private String nickname;
    /**
     * Unlike isLoggedIn, a missing status collapses to false, so an absent status cannot be told
     * apart from false.
     */
    private boolean status;
    /**
     * Nullable: null means is_login was missing or not a boolean.
     */
    private Boolean isLoggedIn;
    private String avatarName;
    private Date createdAt;

    public User(JSONObject jsonObject) {
        Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");
        json = jsonObject;

        Object result;
        // Every getter failure is caught, not only a missing key. For example, {"id":"x"} gives id
        // 0.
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
        id = value != null ? value.intValue() : 0;

        try {
            Result.Companion companion = Result.Companion;
            result = json.getString("email");
            result = (result);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            result = (ResultKt.createFailure(e));
        }
        if((result instanceof Result.Failure)) {
            result = null;
        }

        String string = (String)result;
        if(string == null) {
            string = "";
        }
        email = string;

        try {
            Result.Companion companion = Result.Companion;
            result = json.getString("nickname");
            result = (result);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            result = (ResultKt.createFailure(e));
        }

        if((result instanceof Result.Failure)) {
            result = null;
        }

        string = (String)result;

        if(string == null) {
            string = "";
        }
        nickname = string;

        try {
            Result.Companion companion = Result.Companion;
            result = json.getBoolean("status");
            result = (result);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            result = (ResultKt.createFailure(e));
        }

        if((result instanceof Result.Failure)) {
            result = null;
        }

        Boolean boolVal = (Boolean)result;
        status = boolVal != null ? boolVal.booleanValue() : false;

        try {
            Result.Companion companion = Result.Companion;
            result = json.getBoolean("is_login");
            result = (result);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            result = (ResultKt.createFailure(e));
        }
        isLoggedIn = (Boolean)((result instanceof Result.Failure) ? null : result);

        try {
            Result.Companion companion = Result.Companion;
            result = json.getString("avatar_name");
            result = (result);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            result = (ResultKt.createFailure(e));
        }

        if((result instanceof Result.Failure)) {
            result = null;
        }

        string = (String)result;
        if(string == null) {
            string = "";
        }
        avatarName = string;

        try {
            Result.Companion companion = Result.Companion;
            result = json.getString("created_at");
            result = (result);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            result = (ResultKt.createFailure(e));
        }

        if((result instanceof Result.Failure)) {
            result = null;
        }

        string = (String) result;

        // a missing creation date falls back to the current time
        Date date = AppUtils.parseDate(string != null ? string : AppUtils.formatIsoDate(new Date()));
        // The fallback formats the current time as ISO text and parses it back, so a missing
        // created_at goes through the same parser as a present one. If parseDate returns null,
        // this check throws and the constructor fails.
        Intrinsics.checkNotNullExpressionValue(date, "iso8601ToDate(\n         \u2026teToISO8601(Date())\n    )");
        createdAt = date;
    }

    public final String getAvatarName() {
        return avatarName;
    }

    public final Date getCreatedAt() {
        return createdAt;
    }

    public final String getNickname() {
        return nickname;
    }
}
