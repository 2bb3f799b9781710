package jp.peldavio.actiongroup;

//アクション処理データ
class DataAction {
    int kind; //アクション種類
    int count; //処理カウント
    int targetIdx; //ターゲットユニットのIDX

    boolean isEnd;//終了フラグ

    //メインアクションを設定する
    void setupMainAction(int kind,DataUnit targetUnit) {
        this.kind = kind;
        // Stores the target's idx, not the unit; count and isEnd are left untouched.
        this.targetIdx = targetUnit.idx;
    }

}
