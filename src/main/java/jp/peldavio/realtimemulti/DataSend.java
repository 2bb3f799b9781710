/*
 * Holder for a text to send, a target unit index and timing counters.
 */
package jp.peldavio.realtimemulti;

class DataSend {
    String text;           // 送信するテキスト
    int toUnitIdx;
    int idx;
    int waitCount;
    int interval;
    int sendCount;
}
