/*
 * Builds a fresh map from fixed key names to regular-expression patterns and literal strings for
 * matching notification text. It returns one set of values for the exact locale string "ja_jp" and
 * another set for every other value. Both branches fill the same keys, so a caller can look up any
 * key whatever the language. The key names group the entries: _regex_pattern_ entries capture a
 * sender and a message through groups, _call_pattern_ and call_message_ entries are call texts,
 * and _exclusion_pattern_ entries hold texts named as exclusions.
 */
package jp.selvania.chirami5;

import java.util.HashMap;

public class RegexPatternText2 {

    /**
     * The match is an exact, case-sensitive equals, so "ja_JP" or "en_us" both get the second
     * branch. A null lang throws NullPointerException before the map is filled.
     */
    public HashMap<String, String> getRegexPatternText2(String lang) {

        HashMap<String, String> hashmap = new HashMap<String, String>();

        if (lang.equals("ja_jp")) {

            // Notification text regex pattern
            hashmap.put("line_regex_pattern_1", "(.*?)：(.*)");
            hashmap.put("line_regex_pattern_2", "(.*?) : (.*)");
            // Group 1 is lazy, so it ends at the first point where the literal suffix can still
            // match. Group 2 wraps group 3 together with that suffix, so callers can take either
            // the whole phrase or only its inner part.
            hashmap.put("line_regex_pattern_3", "(.*?)が((.*)を送信しました。)");

            hashmap.put("viber_regex_pattern_3", "(.*?)から((.*)が送信されました)");

            hashmap.put("facebookmessenger_regex_pattern_3", "さんが((.*)を送信しました。)");

            hashmap.put("new_message_1", "新着メッセージ");

            hashmap.put("call_message_1", "着信");
            hashmap.put("call_message_2", "通話");
            hashmap.put("call_message_3", "不在着信");

            hashmap.put("line_call_pattern_1", "LINE(.*?)からの着信です。");
            hashmap.put("line_call_pattern_2", "(.*?)との無料通話");
            hashmap.put("line_call_pattern_3", "(.*?):不在着信");

            hashmap.put("whatsapp_call_pattern_1", "着信");
            hashmap.put("whatsapp_call_pattern_2", "Ongoing call");
            hashmap.put("whatsapp_call_pattern_3", "(.*?)不在着信");

            hashmap.put("viber_call_pattern_1", "Viber着信通話");
            hashmap.put("viber_call_pattern_2", "不在着信");
            // Each backslash is doubled for Java, so the regex sees literal parentheses.
            // [0-5][0-9] keeps the seconds between 00 and 59, so "(12:34)" matches and "(1:75)"
            // does not.
            hashmap.put("viber_call_pattern_3", "通話中 \\([0-9]+:[0-5][0-9]\\)");

            hashmap.put("facebookmessenger_call_pattern_1", "タップして通話画面に戻る");

            hashmap.put("kakaotalk_exclusion_pattern_1", "カカオトーク");

            hashmap.put("viber_exclusion_pattern_1", "(.*?)グループ");
            hashmap.put("viber_exclusion_pattern_2", "[0-9]+ 未読メッセージ");

            hashmap.put("whatsapp_exclusion_pattern_1", "[0-9]+ new messages");

            hashmap.put("facebookmessenger_exclusion_pattern_1", "チャットヘッド(: アクティブ)?");

            hashmap.put("twitter_exclusion_pattern_1", "ハイライトを表示");
            hashmap.put("twitter_exclusion_pattern_2", "ツイートを送信中");
            hashmap.put("twitter_exclusion_pattern_3", "ツイートを送信しました");
        } else {
            // Notification text regex pattern
            hashmap.put("line_regex_pattern_1", "(.*?) : (.*)");
            hashmap.put("line_regex_pattern_2", "(.*?) : (.*)");
            // Example: "Bob Smith sent a photo" gives group 1 "Bob Smith", because the lazy group
            // grows past "Bob" until " sent" follows. Group 2 is "sent a photo", group 3 is "a"
            // and group 4 is " photo".
            hashmap.put("line_regex_pattern_3", "(.*?) (sent (a|you)(.*))");

            hashmap.put("viber_regex_pattern_3", "(.*?) (sent you a(.*))");

            // Unlike the other _3 patterns, this one has no sender group: it begins at the space
            // before "sent". Group 1 is therefore "sent ..." and group 2 is the rest of the text.
            hashmap.put("facebookmessenger_regex_pattern_3", " (sent (.*))");

            hashmap.put("new_message_1", "New message");

            hashmap.put("call_message_1", "Incoming call");
            hashmap.put("call_message_2", "Call");
            hashmap.put("call_message_3", "Missed call");

            // \n is a real newline character inside the pattern, so the text must break after the
            // first word. The trailing lazy group captures the full remainder under a whole-string
            // match, but it captures nothing under find().
            hashmap.put("line_call_pattern_1", "LINE\nIncoming call from (.*?)");
            hashmap.put("line_call_pattern_2", "Free call with (.*?)");
            hashmap.put("line_call_pattern_3", "(.*?):Missed");

            hashmap.put("whatsapp_call_pattern_1", "Incoming call");
            hashmap.put("whatsapp_call_pattern_2", "Ongoing call");
            // (s)? accepts both the singular and the plural form.
            hashmap.put("whatsapp_call_pattern_3", "(.*?)missed call(s)?");

            hashmap.put("viber_call_pattern_1", "Incoming Viber call");
            hashmap.put("viber_call_pattern_2", "Missed Call");
            hashmap.put("viber_call_pattern_3", "Call in progress \\([0-9]+:[0-5][0-9]\\)");

            hashmap.put("facebookmessenger_call_pattern_1", "Tap to return to call");

            hashmap.put("kakaotalk_exclusion_pattern_1", "KakaoTalk");

            hashmap.put("viber_exclusion_pattern_1", "(.*?)Group");
            hashmap.put("viber_exclusion_pattern_2", "[0-9]+ unread messages");

            hashmap.put("whatsapp_exclusion_pattern_1", "[0-9]+ new messages");

            // The optional group matches both "Chat heads" and "Chat heads active".
            hashmap.put("facebookmessenger_exclusion_pattern_1", "Chat heads( active)?");

            hashmap.put("twitter_exclusion_pattern_1", "New Highlights");
            // The pattern ends in a single ellipsis character, not three dots, and only that
            // character matches.
            hashmap.put("twitter_exclusion_pattern_2", "Sending Tweet…");
            hashmap.put("twitter_exclusion_pattern_3", "Tweet sent");
        }
        return hashmap;
    }
}
