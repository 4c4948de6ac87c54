/*
 * Action request whose JSON carries "match" under the "action" key.
 */
package app.action;

/**
 * マッチングリクエスト用データクラス
 */

public class MatchAction extends ActionMessage {
    public MatchAction() {
        super(ActionType.MATCH);
    }
}
