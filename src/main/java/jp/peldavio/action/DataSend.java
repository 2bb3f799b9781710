package jp.peldavio.action;

// -------------------------------------------------------------------------
/**
 *  UDP送信データ
 */
class DataSend
{
    /** 送信するテキスト */
    String text;
    /** 送信先IP */
    String ip;
    /** 送信先ポート */
    int port;
    /** 整理番号(IDX) 受信確認で送信リストから外す */
    int dataIdx;
    /** 送信回数 */
    int count;
}  // end DataSend
