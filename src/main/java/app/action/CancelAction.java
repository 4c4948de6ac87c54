/*
 * Action request whose JSON carries "cancel" under the "action" key.
 */
package app.action;

/**
 * キャンセルアクション用データクラス
 */

public class CancelAction extends ActionMessage {
    public CancelAction() {
        super(ActionType.CANCEL);
    }
}
