/*
 * Holds one member row for a list, built from a JSON object. The JSON constructor wraps the object
 * in a User, then copies its avatar name, nickname and a localized creation time into the display
 * fields. The no-argument constructor leaves memberObject unset, so getMemberObject throws until
 * setMemberObject is called. Nothing here reassigns rowType or groupName, so they keep their
 * defaults.
 */
package app.group;

import app.core.AppUtils;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class MemberListItem {

    public enum RowType { Header, Element }

    private RowType rowType = RowType.Element;
    private String memberName = "";
    private String groupName = "No Group";
    private String memberLabel = "";
    public User memberObject;
    private String createdDate = "";

    public MemberListItem() {
    }

    public MemberListItem(JSONObject jsonObject) {
        this();
        Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");
        // The User has to be set first, because the next lines read from it through
        // getMemberObject, which throws while it is unset.
        setMemberObject(new User(jsonObject));

        memberName = getMemberObject().getAvatarName();
        memberLabel = getMemberObject().getNickname();
        String formatLocalDateTime = AppUtils.formatLocalDateTime(getMemberObject().getCreatedAt());
        Intrinsics.checkNotNullExpressionValue(formatLocalDateTime, "getLocalizedDateTimeString(memberObject.created)");
        createdDate = formatLocalDateTime;
    }

    public final String getMemberName() {
        return this.memberName;
    }

    public final String getCreatedDate() {
        return this.createdDate;
    }

    public final String getGroupName() {
        return this.groupName;
    }

    public final User getMemberObject() {
        User user = this.memberObject;
        if (user != null) {
            return user;
        }
        // This call throws, so the return below is never reached and callers never get null.
        Intrinsics.throwUninitializedPropertyAccessException("memberObject");
        return null;
    }

    public final String getMemberLabel() {
        return this.memberLabel;
    }

    public final RowType getRowType() {
        return this.rowType;
    }

    public final void setMemberObject(User user) {
        Intrinsics.checkNotNullParameter(user, "<set-?>");
        this.memberObject = user;
    }
}
