/*
 * Action request whose JSON carries "leave" under the "action" key.
 */
package app.action;

/**
 * 退室アクション用データクラス
 */

public class LeaveAction extends ActionMessage {
    public LeaveAction() {
        super(ActionType.LEAVE);
    }
}
