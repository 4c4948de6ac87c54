/*
 * Builds JSON text messages for peers and sends them either to a SkyWay Room or to a single
 * DataConnection. Each message is an object with a "type" key holding a MessageType wire name and,
 * when the command has a payload, a "data" object. makeData builds that envelope, and makeCommand
 * is its payload-free form. Each public send method logs its caller, fills a payload, serializes
 * the envelope with toString and returns the boolean from the library's send, or false when a
 * JSONException is caught. PeerManager reads the same envelope on receipt through
 * MessageType.fromWireName.
 */
package app.peer;

import android.util.Log;

import app.chat.model.ActionButtonItem;
import app.chat.timeline.TimelineItem;
import app.core.AppUtils;
import app.translate.TranslationResult;

import io.skyway.Peer.DataConnection;
import io.skyway.Peer.Room;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Peerへ送信するメッセージを組み立てて送信する
 */
public class MessageSender {
    /**
     * Each constant carries the lowercase string that travels in the "type" field, so sender and
     * receiver stay in step only while these strings match on both sides.
     */
    public enum MessageType {
        REQUEST_PROFILE("request_profile"),
        INFORM_PROFILE("inform_profile"),
        REFRESH_AVATAR("refresh_avatar"),
        POST_TIMELINE("post_timeline"),
        POST_ACTION("post_action"),
        SHARE_TIMELINE_TRANSLATION("share_timeline_translation"),
        MIC_ON("mic_on"),
        MIC_OFF("mic_off"),
        TALKING_START("talking_start"),
        TALKING_STOP("talking_stop"),
        SCREEN_SHARING_START("screen_sharing_start"),
        SCREEN_SHARING_STOP("screen_sharing_stop"),
        CAMERA_MODE_CHANGE("camera_mode_change"),
        ;

        private final String wireName;

        private MessageType(String name) {
            wireName = name;
        }

        /**
         * Linear, case-sensitive search over all constants. For example "mic_on" returns MIC_ON,
         * while "MIC_ON", an unknown text or null matches nothing and throws
         * IllegalArgumentException.
         */
        public static MessageType fromWireName(String typeText) {
            for (MessageType type:MessageType.values()) {
                if (!type.getWireName().equals(typeText)) continue;
                return type;
            }
            throw new IllegalArgumentException("undefined : " + typeText);
        }

        public String getWireName() {
            return wireName;
        }
    }

    /**
     * Log tag shared by every send method in this class.
     */
    private static String kProfileTag = "a";

    /**
     * Builds the payload sent with INFORM_PROFILE. With org.json, putting a null nickname or
     * avatar name removes that key instead of storing null. The declared JSONException goes to the
     * caller, which logs it and returns false.
     */
    private static JSONObject makeProfile(String nickname, String avatarName, boolean isMicEnabled, boolean isAvatarVisible, boolean isCameraFilling, boolean isSharingScreen) throws JSONException {
        JSONObject profile = new JSONObject();
        profile.put("name", nickname);
        profile.put("avatar", avatarName);
        profile.put("video", isMicEnabled);
        profile.put("mic", isAvatarVisible);
        profile.put("cameraFilling", isCameraFilling);
        profile.put("screenSharing", isSharingScreen);
        return profile;
    }

    /**
     * Envelope with only a "type" key, used for MIC_ON, MIC_OFF and REQUEST_PROFILE.
     */
    private static JSONObject makeCommand(MessageType command) {
        return makeData(command, null);
    }

    /**
     * Wraps a payload as {"type": wireName, "data": obj}, and a null obj leaves "data" out. For
     * example, MIC_ON with null gives {"type":"mic_on"}. Returns null if a JSONException is
     * caught.
     */
    private static JSONObject makeData(MessageType command, JSONObject obj) {
        JSONObject result = new JSONObject();
        try {
            result.put("type", command.getWireName());
            if (obj != null)
                result.put("data", obj);
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends CAMERA_MODE_CHANGE with the payload {"fill": isFill} to the room and returns
     * room.send's result.
     */
    static public boolean sendCameraModeChange(Room room, boolean isFill) {
        // Logs the calling class and method, as resolved by AppUtils, so the log shows what
        // triggered the send. The same two lines open every sender here.
        String method = AppUtils.callerClassName()+"#"+AppUtils.callerMethodName();
        Log.d(kProfileTag, method);
        try {
            JSONObject data = new JSONObject();
            data.put("fill", isFill);
            String json = makeData(MessageType.CAMERA_MODE_CHANGE, data).toString();
            return room.send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends INFORM_PROFILE to one peer over its DataConnection. PeerManager uses it to answer a
     * REQUEST_PROFILE that arrived on that connection.
     */
    static public boolean sendProfileToConnection(DataConnection connection, String nickname, String avatarName, boolean isMicEnabled, boolean isAvatarVisible, boolean isCameraFilling, boolean isSharingScreen) {
        String method = AppUtils.callerClassName()+"#"+AppUtils.callerMethodName();
        Log.d(kProfileTag, method);
        try {
            JSONObject data = makeProfile(nickname, avatarName, isMicEnabled, isAvatarVisible, isCameraFilling, isSharingScreen);
            String json = makeData(MessageType.INFORM_PROFILE, data).toString();
            return connection.send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the same payload as sendProfileToConnection but sends it through the room instead of
     * one connection.
     */
    static public boolean sendProfileToRoom(Room room, String nickname, String avatarName, boolean isMicEnabled, boolean isAvatarVisible, boolean isCameraFilling, boolean isSharingScreen) {
        String method = AppUtils.callerClassName()+"#"+AppUtils.callerMethodName();
        Log.d(kProfileTag, method);
        try {
            JSONObject data = makeProfile(nickname, avatarName, isMicEnabled, isAvatarVisible, isCameraFilling, isSharingScreen);
            String json = makeData(MessageType.INFORM_PROFILE, data).toString();
            return room.send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Payload-free command: the receiver learns only the type.
     */
    static public boolean sendMicOff(Room room) {
        String method = AppUtils.callerClassName()+"#"+AppUtils.callerMethodName();
        Log.d(kProfileTag, method);
        String json = makeCommand(MessageType.MIC_OFF).toString();
        return room.send(json);
    }

    static public boolean sendMicOn(Room room) {
        String method = AppUtils.callerClassName()+"#"+AppUtils.callerMethodName();
        Log.d(kProfileTag, method);
        String json = makeCommand(MessageType.MIC_ON).toString();
        return room.send(json);
    }

    /**
     * Payload stamps the current time as an ISO date string formatted by AppUtils, together with
     * the item's action value.
     */
    static public boolean sendPostAction(Room room, ActionButtonItem item) {
        String method = AppUtils.callerClassName()+"#"+AppUtils.callerMethodName();
        Log.d(kProfileTag, method);
        try {
            JSONObject data = new JSONObject();
            data.put("date", AppUtils.formatIsoDate(new Date()));
            data.put("action", item.getAction());
            String json = makeData(MessageType.POST_ACTION, data).toString();
            return room.send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Timeline posts nest two levels: the POST_TIMELINE envelope's data holds the item type and
     * post date, plus an inner data with the image string, name and avatar. The result looks like
     * {"type":"post_timeline","data":{"type":…,"date":…,"data":{"image":…,"name":…,"avatar":…}}}.
     */
    static public boolean sendImageTimeline(Room room, String imageData, String nickname, String avatarName) {
        String method = AppUtils.callerClassName()+"#"+AppUtils.callerMethodName();
        Log.d(kProfileTag, method);
        try {
            JSONObject parent = new JSONObject();
            parent.put("type", TimelineItem.ItemType.IMAGE.getValue());
            parent.put("date", AppUtils.formatIsoDate(new Date()));

            JSONObject data = new JSONObject();
            data.put("image", imageData);
            data.put("name", nickname);
            data.put("avatar", avatarName);
            parent.put("data", data);

            String json = makeData(MessageType.POST_TIMELINE, parent).toString();
            return room.send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the same nesting as sendImageTimeline, but with the MESSAGE item type and a "message"
     * field in place of "image".
     */
    static public boolean sendMessageTimeline(Room room, String message, String nickname, String avatarName) {
        String method = AppUtils.callerClassName()+"#"+AppUtils.callerMethodName();
        Log.d(kProfileTag, method);
        try {
            JSONObject parent = new JSONObject();
            parent.put("type", TimelineItem.ItemType.MESSAGE.getValue());
            parent.put("date", AppUtils.formatIsoDate(new Date()));

            JSONObject data = new JSONObject();
            data.put("message", message);
            data.put("name", nickname);
            data.put("avatar", avatarName);
            parent.put("data", data);

            String json = makeData(MessageType.POST_TIMELINE, parent).toString();
            return room.send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The payload key is "videoEnabled" and carries the isAvatarVisible flag.
     */
    static public boolean sendRefreshAvatar(Room room, boolean isAvatarVisible) {
        String method = AppUtils.callerClassName()+"#"+AppUtils.callerMethodName();
        Log.d(kProfileTag, method);
        try {
            JSONObject data = new JSONObject();
            data.put("videoEnabled", isAvatarVisible);
            String json = makeData(MessageType.REFRESH_AVATAR, data).toString();
            return room.send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * PeerManager sends this when a DataConnection opens, asking the remote side to reply with
     * INFORM_PROFILE.
     */
    static public boolean sendRequestProfile(DataConnection connection) {
        String method = AppUtils.callerClassName()+"#"+AppUtils.callerMethodName();
        Log.d(kProfileTag, method);
        String json = makeCommand(MessageType.REQUEST_PROFILE).toString();
        return connection.send(json);
    }

    /**
     * Shares a translation of an earlier timeline post. posterId and postAt identify the post, and
     * the translation object comes from result.toJson().
     */
    static public boolean sendShareTranslation(Room room, String posterId, Date postDate, String message, TranslationResult result) {
        String method = AppUtils.callerClassName()+"#"+AppUtils.callerMethodName();
        Log.d(kProfileTag, method);
        try {
            JSONObject data = new JSONObject();
            data.put("posterId", posterId);
            data.put("postAt", AppUtils.formatIsoDate(postDate));
            data.put("message", message);
            data.put("translation", result.toJson());
            String json = makeData(MessageType.SHARE_TIMELINE_TRANSLATION, data).toString();
            return room.send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
