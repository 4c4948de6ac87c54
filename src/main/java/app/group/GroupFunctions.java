/*
 * Parses a group's feature switches from JSON into plain booleans. Each key is read on its own,
 * and a missing or non-boolean value becomes false. An empty JSONObject therefore yields a value
 * with every feature off, which Group uses as its fallback.
 */
package app.group;

import kotlin.Result;
import kotlin.ResultKt;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class GroupFunctions implements Serializable {
    /**
     * Transient, so Java serialization skips it and only the three booleans are restored.
     */
    private final transient JSONObject json;
    private boolean chatRoom;
    private boolean inquiry;
    private boolean matchingRequest;

    public GroupFunctions(JSONObject jsonObject) {
        Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");

        this.json = jsonObject;

        Object result;

        // Any Throwable from the getter, such as a JSONException for a missing key, is caught and
        // ends up as false below.
        try {
            Result.Companion companion = Result.Companion;
            result = jsonObject.getBoolean("chat_room");
            result = (result);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            result = (ResultKt.createFailure(e));
        }

        Boolean value;

        if((result instanceof Result.Failure)) {
            result = null;
        }

        value = (Boolean)result;
        chatRoom = value != null ? value.booleanValue() : false;

        try {
            Result.Companion companion = Result.Companion;
            result = json.getBoolean("matching_request");
            result = (result);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            result = (ResultKt.createFailure(e));
        }

        if((result instanceof Result.Failure)) {
            result = null;
        }

        value = (Boolean)result;

        matchingRequest = value != null ? value.booleanValue() : false;

        try {
            Result.Companion companion = Result.Companion;
            result = json.getBoolean("inquiry");
            result = (result);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            result = (ResultKt.createFailure(e));
        }

        if((result instanceof Result.Failure)) {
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
     * Matching counts as enabled only when chat rooms are enabled too. For example, chat_room
     * false with matching_request true gives false.
     */
    public final boolean isMatchingEnabled() {
        return chatRoom && matchingRequest;
    }
}
