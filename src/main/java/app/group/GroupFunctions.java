package app.group;

import cb.Result;
import cb.ResultKt;

import java.io.Serializable;

import nb.Intrinsics;

import org.json.JSONObject;

/**
 * Per-group feature flags. A key that yields no boolean reads as false.
 */
public final class GroupFunctions implements Serializable {
    private final JSONObject json;
    private boolean chatRoom;
    private boolean inquiry;
    private boolean matchingRequest;

    /**
     * Each key is read separately, so one bad key does not affect the others. The empty object
     * Group uses for a missing "functions" gives all three flags false.
     */
    public GroupFunctions(JSONObject jsonObject) {
        Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");

        this.json = jsonObject;

        Object result;

        try {
            Result.Companion companion = Result.Companion;
            result = jsonObject.getBoolean("chat_room");
            result = Result.a(result);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            result = Result.a(ResultKt.createFailure(e));
        }

        Boolean value;

        if(Result.c(result)) {
            result = null;
        }

        value = (Boolean)result;
        chatRoom = value != null ? value.booleanValue() : false;

        try {
            Result.Companion companion = Result.Companion;
            result = json.getBoolean("matching_request");
            result = Result.a(result);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            result = Result.a(ResultKt.createFailure(e));
        }

        if(Result.c(result)) {
            result = null;
        }

        value = (Boolean)result;

        matchingRequest = value != null ? value.booleanValue() : false;

        try {
            Result.Companion companion = Result.Companion;
            result = json.getBoolean("inquiry");
            result = Result.a(result);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            result = Result.a(ResultKt.createFailure(e));
        }

        if(Result.c(result)) {
            result = null;
        }

        value = (Boolean)result;
        inquiry = value != null ? value.booleanValue() : false;
    }

    public final boolean isChatRoom() {
        return chatRoom;
    }

    public final boolean isInquiry() {
        return inquiry;
    }

    /**
     * Both flags are needed. chat_room true with matching_request false gives false, and so does
     * matching_request true with chat_room false.
     */
    public final boolean isMatchingEnabled() {
        return chatRoom && matchingRequest;
    }
}
