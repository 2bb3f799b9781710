/*
 * Returns navigator lines by navigator id and line number from a tab-separated resource. The
 * resource is parsed into a shared map on the first call and reused afterwards, and each entry
 * holds a Japanese and an English line.
 */
package jp.peldavio.common;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * ナビキャラのセリフ (ティッカーとナビ選択)。
 * セリフは random_message.txt に1行ずつ: ナビID, 番号 (1-235), 日本語, 英語 (タブ区切り)。
 */
public class RandomMessage {

    private static HashMap<String, String[]> messages;

    // navCharId のナビの index 番目のセリフ。configLang 0 は日本語, それ以外は英語
    public static String getRandomMessage(int navCharId, int index, int configLang) {
        String[] message = load().get(navCharId + "_" + index);
        if (message == null) {
            return "";
        }
        return (configLang == 0) ? message[0] : message[1];
    }

    private static synchronized HashMap<String, String[]> load() {
        if (messages == null) {
            // The map is assigned before reading, so a failed read leaves it partly filled or
            // empty, and the file is not read again.
            messages = new HashMap<>();
            try (InputStream in = RandomMessage.class.getResourceAsStream("random_message.txt")) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] cols = line.split("\t");
                    // Lines without exactly four tab-separated columns are skipped.
                    if (cols.length == 4) {
                        messages.put(cols[0] + "_" + cols[1], new String[] {cols[2], cols[3]});
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return messages;
    }
}
