/*
 * Builds a table of regular-expression strings and plain phrases for one locale code, keyed by
 * names such as time_regex_pattern_1 or viber_exclusion_pattern_1. Its one method compares the
 * code against twelve fixed locale strings in turn and fills a new HashMap from the first branch
 * that matches, or from the final branch when none does. Every branch writes the same 36 keys, so
 * a lookup by any of those keys returns a value whatever locale was passed. Nothing is stored
 * between calls; the returned map is the only output.
 */
package jp.selvania.chirami5;

import java.util.HashMap;

/**
 * The class has no fields, so calls on one instance or on several cannot affect each other, and
 * the order of calls does not matter.
 */
public class RegexPatternText {

    /**
     * The locale code is compared with String.equals, so the test is exact and case-sensitive:
     * "ja_JP" or "ja-jp" matches no branch and gets the last branch. A null lang throws
     * NullPointerException at the first comparison, before any entry is added. Exactly one branch
     * runs per call.
     */
    public HashMap<String,String> getRegexPatternText(String lang) {
        // A new map is created on each call, so the caller owns it and can change it without
        // affecting what later calls return. Within each branch every key is put once, so no entry
        // overwrites another.
        HashMap<String,String> regex = new HashMap<>();

        // ============================正規表現===============================
        // 日本語
        if(lang.equals("ja_jp")) {

            // 時刻
            regex.put("time_regex_pattern_1", "([0-9]|([0-1][0-9]|[2][0-3]))[:][0-5][0-9]"); // 24時間
            // The 12-hour pattern allows an optional marker before and after the time, taken from
            // AM, PM and the two local words, with an optional single space on each side. The hour
            // is one digit or 00 to 12 and the minutes 00 to 59. As a full match, "PM 3:15" gives
            // group 1 "PM", group 3 "3" and group 6 unset, while "13:00" fails because no hour
            // branch accepts 13; the 24-hour pattern above, whose hour is one digit or 00 to 23,
            // accepts it.
            regex.put("time_regex_pattern_2", "(AM|PM|午前|午後)?( )?([0-9]|([0][0-9]|[1][0-2]))[:][0-5][0-9]( )?(AM|PM|午前|午後)?"); // 12時間

            // 1行に送信者が含まれるパターン
            regex.put("line_regex_pattern_1", "(.*?)："+"(.*)");
            // The first pattern above splits at a full-width colon with no spaces, this one at an
            // ASCII colon with a space on each side. Group 1 is lazy, so it stops at the first
            // separator: "A : b : c" gives group 1 "A" and group 2 "b : c".
            regex.put("line_regex_pattern_2", "(.*?) : "+"(.*)");
            // Group 1 is the text before the first が, group 2 the whole trailing phrase and group
            // 3 the object inside it. Because group 1 is lazy and group 3 greedy, a sender text
            // that itself contains が is cut at its first が: "XがYがZを送信しました。" gives group 1 "X" and
            // group 3 "YがZ".
            regex.put("line_regex_pattern_3", "(.*?)が((.*)を送信しました。)");

            // 2行
            regex.put("comm_regex_pattern_1", "(.*?) さん「(.*)」");
            // Matches a quoted comment that was cut short: after the opening bracket the text must
            // end in two literal dots, and no closing bracket is required. Group 2 keeps the dots
            // and group 3 drops them, so "X さん「abc.." gives group 2 "abc.." and group 3 "abc". The
            // pattern above needs the closing bracket and captures only the text inside it.
            regex.put("comm_regex_pattern_2", "(.*?) さん「"+"((.*)"+"\\.\\."+")" );
            // Group 2 holds the whole phrase from the object to the end and group 3 only the
            // object, so the caller can take either the full notice or just what was sent.
            regex.put("comm_regex_pattern_3", "(.*?) さんが((.*)を送信しました。)");

            // All three kakaotalk keys hold the same pattern, so any of them splits at the first "
            // : " in the same way; this is also true in every later branch.
            regex.put("kakaotalk_regex_pattern_1", "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_2", "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_3", "(.*?) : (.*)");

            // Group 1 is the text before " @ " and group 2 the text between it and the fixed
            // ending. Pattern 2 below has no @ part, so a text that pattern 1 matches also matches
            // pattern 2, with the whole "x @ y" in its group 1; only pattern 1 separates the two
            // parts.
            regex.put("whatsapp_regex_pattern_1", "(.*?) @ (.*)からのメッセージ" );
            regex.put("whatsapp_regex_pattern_2", "(.*?)からのメッセージ");
            // Needs a count after メッセージ and a space, then a closing 通; the opening alternative is
            // either 新着 or any text followed by チャットにて and a space. Group 2 is set only by the
            // second alternative, so "新着メッセージ 3通" gives group 1 "新着" and a null group 2.
            regex.put("whatsapp_regex_pattern_3", "(新着|(.*?)チャットにて )メッセージ [0-9]+通");

            regex.put("viber_regex_pattern_1", "(.*?): (.*)");
            regex.put("viber_regex_pattern_2", "(.*?): (.*)");
            // The sender must be followed by a space, さんから and the phrase; group 2 is the whole
            // phrase and group 3 the object before が送信されました.
            regex.put("viber_regex_pattern_3", "(.*?) さんから((.*)が送信されました)");

            regex.put("facebook_regex_pattern_1", "(.*?): (.*)");
            regex.put("facebook_regex_pattern_2", "(.*?): (.*)");
            regex.put("facebook_regex_pattern_3", "(.*?)さんが((.*)を送信しました。)");
            // This is facebook_regex_pattern_3 without its leading sender group, so each group
            // number is one lower: the whole phrase is group 1 and the object group 2. As a full
            // match it only accepts text that starts with さんが; a search finds the phrase anywhere
            // in the text.
            regex.put("facebookmessenger_regex_pattern_3", "さんが((.*)を送信しました。)");

            // Splits at a line break: group 1 is the first line and group 2 what follows. Since .
            // does not match line terminators by default, group 2 cannot cross a second break, so
            // a full match on "A\nB\nC" fails, while a search matches only "A\nB".
            regex.put("skype_regex_pattern_1", "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_2", "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_3", "(.*?)\n(.*)");

            // The two patterns do not overlap: pattern 1 needs さんからのメッセージ followed by ": ",
            // pattern 2 needs さん followed directly by ": ".
            regex.put("twitter_regex_pattern_1", "(.*?)さんからのメッセージ: (.*)"); // ダイレクトメッセージ
            regex.put("twitter_regex_pattern_2", "(.*?)さん: (.*)"); // リプライ
            // Group 2 is a fixed phrase rather than a wildcard, so only a notice with exactly this
            // wording matches, and group 2 always holds that same phrase.
            regex.put("twitter_regex_pattern_3", "(.*?)さんが(画像を送信しました)");

            // 除外
            regex.put("new_message_1", "新着メッセージ");
            regex.put("call_message_1", "着信");
            regex.put("call_message_2", "通話");
            // These three values contain no metacharacters, so as patterns they match only their
            // own text. The phrase in call_message_3 contains the one in call_message_1, so a
            // search for call_message_1 also finds missed-call text.
            regex.put("call_message_3", "不在着信");

            // The lazy group sits between a fixed prefix and a fixed ending, so a full match puts
            // everything between the two into group 1.
            regex.put("line_call_pattern_1", "LINE(.*?)からの着信です。");
            regex.put("line_call_pattern_2", "(.*?)との無料通話");
            // The colon here is ASCII with no spaces, unlike the full-width colon in
            // line_regex_pattern_1, so these two patterns split at different characters.
            regex.put("line_call_pattern_3", "(.*?):不在着信");

            // Group 1 is everything before " /グループ", so a full match needs that ending exactly,
            // space included.
            regex.put("viber_exclusion_pattern_1", "(.*?) /グループ");

            // 除外
            regex.put("facebookmessenger_exclusion_pattern_1", "チャットヘッド(: アクティブ)?");

            // 中国語トラディショナル
        } else if(lang.equals("zh_tw")) {

            // 時刻
            regex.put("time_regex_pattern_1","([0-9]|([0-1][0-9]|[2][0-3]))[:][0-5][0-9]"); // 24時間
            // The same structure as the 12-hour pattern in the first branch, with 上午 and 下午 as the
            // local markers.
            regex.put("time_regex_pattern_2","(AM|PM|上午|下午)?( )?([0-9]|([0][0-9]|[1][0-2]))[:][0-5][0-9]( )?(AM|PM|上午|下午)?"); // 12時間

            // 1行に送信者が含まれるパターン
            regex.put("line_regex_pattern_1",     "(.*?)："+"(.*)");
            // Both keys split at the first full-width colon, so in this branch the two lookups
            // behave identically.
            regex.put("line_regex_pattern_2",     "(.*?)："+"(.*)");
            // No space is needed before 傳送了: group 1 lazily takes the text up to its first
            // occurrence, group 2 is the phrase from there to the end and group 3 what follows
            // 傳送了.
            regex.put("line_regex_pattern_3",     "(.*?)(傳送了(.*))");

            // 2行
            regex.put("comm_regex_pattern_1",    "(.*?) "+"\""+"(.*)"+"\"");
            // The same truncated-comment form with ASCII quotes: `X "abc..` gives group 2 `abc..`
            // and group 3 `abc`.
            regex.put("comm_regex_pattern_2",    "(.*?) "+"\""+"((.*)"+"\\.\\."+")" );
            // Every branch except ja_jp uses this English phrase. Because (.*) follows "sent a"
            // directly, "X sent an image" gives group 2 "sent an image" and group 3 "n image".
            regex.put("comm_regex_pattern_3",    "(.*?) (sent a(.*))");

            regex.put("kakaotalk_regex_pattern_1",   "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_2",   "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_3",   "(.*?) : (.*)");

            regex.put("whatsapp_regex_pattern_1", "(.*?) @ (.*)傳訊息給您");
            regex.put("whatsapp_regex_pattern_2", "(.*?)傳訊息給您");
            // Either alternative must match the whole value: a count followed by 個新訊息, or two
            // counts in the longer form, which needs a space before the final 個.
            regex.put("whatsapp_regex_pattern_3", "([0-9]+個新訊息|來自[0-9]+個對話的[0-9]+ 個訊息。)");

            regex.put("viber_regex_pattern_1",   "(.*?): (.*)");
            regex.put("viber_regex_pattern_2",   "(.*?): (.*)");
            // A space must follow the sender; group 2 is the phrase and group 3 the part between
            // 傳送了一 and 給您.
            regex.put("viber_regex_pattern_3",   "(.*?) (傳送了一(.*)給您)");

            regex.put("facebook_regex_pattern_1",   "(.*?): (.*)");
            regex.put("facebook_regex_pattern_2",   "(.*?): (.*)");
            // In the first alternative the phrase has no inner group, so for a sticker notice
            // group 2 is the fixed phrase and group 3 is null; only 傳送了…。 sets group 3.
            regex.put("facebook_regex_pattern_3",   "(.*?) (送出一張貼圖。|傳送了(.*)。)");
            // The same phrase pattern with a leading space instead of a sender group, so the
            // phrase is group 1 and the object group 2.
            regex.put("facebookmessenger_regex_pattern_3",   " (送出一張貼圖。|傳送了(.*)。)");

            regex.put("skype_regex_pattern_1",   "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_2",   "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_3",   "(.*?)\n(.*)");

            // Outside ja_jp and ko_kr, all three twitter keys hold this single ": " split, the
            // same one as the viber and facebook _1 and _2 keys.
            regex.put("twitter_regex_pattern_1",   "(.*?): (.*)");
            regex.put("twitter_regex_pattern_2",   "(.*?): (.*)");
            regex.put("twitter_regex_pattern_3",   "(.*?): (.*)");

            // 除外
            regex.put("new_message_1",     "新訊息");
            regex.put("call_message_1",    "來電");
            regex.put("call_message_2",    "通話");
            regex.put("call_message_3",    "未接來電");

            regex.put("line_call_pattern_1", "LINE(.*?)來電");
            regex.put("line_call_pattern_2", "與(.*?)的免費通話");
            // The colon is ASCII with no spaces, so "名:未接來電" matches while text with a space
            // before the colon keeps the space at the end of group 1.
            regex.put("line_call_pattern_3", "(.*?):未接來電");

            // Group 1 is the text before " 位於 群組", spaces included in the fixed part.
            regex.put("viber_exclusion_pattern_1", "(.*?) 位於 群組");

            // 除外
            regex.put("facebookmessenger_exclusion_pattern_1", "聊天大頭貼(使用中)?");

            // 中国語シンプルチャイニーズ
        } else if(lang.equals("zh_cn")) {

            // 時刻
            regex.put("time_regex_pattern_1","([0-9]|([0-1][0-9]|[2][0-3]))[:][0-5][0-9]"); // 24時間
            // 上午 and 下午 are accepted as markers here as well, before or after the time.
            regex.put("time_regex_pattern_2","(AM|PM|上午|下午)?( )?([0-9]|([0][0-9]|[1][0-2]))[:][0-5][0-9]( )?(AM|PM|上午|下午)?"); // 12時間

            // 1行に送信者が含まれるパターン
            regex.put("line_regex_pattern_1",     "(.*?)："+"(.*)");
            regex.put("line_regex_pattern_2",     "(.*?)："+"(.*)");
            // Group 3 is set only by the 发来了 alternative; a 发送了贴图 match leaves it null and group 2
            // holds the fixed phrase.
            regex.put("line_regex_pattern_3",     "(.*?)(发送了贴图|发来了(.*))");

            // コメント（２行）
            regex.put("comm_regex_pattern_1",    "(.*?) "+"\""+"(.*)"+"\"");
            regex.put("comm_regex_pattern_2",    "(.*?) "+"\""+"((.*)"+"\\.\\."+")" );
            regex.put("comm_regex_pattern_3",    "(.*?) (sent a(.*))");

            regex.put("kakaotalk_regex_pattern_1",   "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_2",   "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_3",   "(.*?) : (.*)");

            regex.put("whatsapp_regex_pattern_1", "(.*?) @ (.*)发信息给您");
            regex.put("whatsapp_regex_pattern_2", "(.*?)发信息给您");
            // The first alternative ends in an escaped, and so literal, dot; the second needs a
            // space before the final 信息.
            regex.put("whatsapp_regex_pattern_3", "([0-9]+新信息\\.|来自[0-9]+个对话的[0-9]+ 信息。)");

            regex.put("viber_regex_pattern_1",   "(.*?): (.*)");
            regex.put("viber_regex_pattern_2",   "(.*?): (.*)");
            // Group 3 exists only inside the 向您发送 alternative, so a 发送位置 match leaves it null.
            regex.put("viber_regex_pattern_3",   "(.*?) (向您发送(.*)|发送位置)");

            regex.put("facebook_regex_pattern_1",   "(.*?): (.*)");
            regex.put("facebook_regex_pattern_2",   "(.*?): (.*)");
            // Groups are 1 sender, 2 phrase, 3 the single verb character and 4 the object; on the
            // sticker alternative groups 3 and 4 are null.
            regex.put("facebook_regex_pattern_3",   "(.*?) (发送了贴图。|(发|传)送了一个(.*)。)");
            regex.put("facebookmessenger_regex_pattern_3",   " (发送了贴图。|(发|传)送了一个(.*)。)");

            regex.put("skype_regex_pattern_1",   "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_2",   "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_3",   "(.*?)\n(.*)");

            regex.put("twitter_regex_pattern_1",   "(.*?): (.*)");
            regex.put("twitter_regex_pattern_2",   "(.*?): (.*)");
            regex.put("twitter_regex_pattern_3",   "(.*?): (.*)");

            // 除外
            regex.put("new_message_1",     "新信息");
            regex.put("call_message_1",    "来电");
            regex.put("call_message_2",    "通话");
            regex.put("call_message_3",    "未接来电");

            regex.put("line_call_pattern_1",  "LINE(.*?)的来电");
            regex.put("line_call_pattern_2",  "与(.*?)的免费通话");
            regex.put("line_call_pattern_3",  "(.*?):未接来电");

            // Unlike other branches, no space is required between group 1 and 在.
            regex.put("viber_exclusion_pattern_1", "(.*?)在 群组 中");

            // 除外
            regex.put("facebookmessenger_exclusion_pattern_1", "浮动聊天头像(使用中)?");

            // 韓国語
        } else if(lang.equals("ko_kr")) {
            // 時刻
            regex.put("time_regex_pattern_1","([0-9]|([0-1][0-9]|[2][0-3]))[:][0-5][0-9]"); // 24時間
            // Same structure with 오전 and 오후 as the local markers.
            regex.put("time_regex_pattern_2","(AM|PM|오전|오후)?( )?([0-9]|([0][0-9]|[1][0-2]))[:][0-5][0-9]( )?(AM|PM|오전|오후)?"); // 12時間

            // 1行に送信者が含まれるパターン
            regex.put("line_regex_pattern_1", "(.*?):(.*)");
            // Both keys split at the first ASCII colon with no spaces, so a time inside the sender
            // text moves the split: "Meeting 10:30" gives group 1 "Meeting 10" and group 2 "30".
            regex.put("line_regex_pattern_2", "(.*?):(.*)");
            // Groups are 1 sender, 2 the phrase, 3 the object and 4 the particle; the greedy group
            // 3 gives back characters until 를 or 을 followed by the fixed ending fits, so the last
            // such particle is the one chosen.
            regex.put("line_regex_pattern_3", "(.*?)님이 ((.*)(를|을) 전송했습니다\\.)");

            // コメント（２行）
            regex.put("comm_regex_pattern_1",    "(.*?) "+"\""+"(.*)"+"\"");
            regex.put("comm_regex_pattern_2",    "(.*?) "+"\""+"((.*)"+"\\.\\."+")" );
            regex.put("comm_regex_pattern_3",    "(.*?) (sent a(.*))");

            regex.put("kakaotalk_regex_pattern_1",   "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_2",   "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_3",   "(.*?) : (.*)");

            regex.put("whatsapp_regex_pattern_1", "(.*?) @ (.*)");
            regex.put("whatsapp_regex_pattern_2", "(.*?)");
            // The value must be either a count with 개의 새 메시지 or the two-count form.
            regex.put("whatsapp_regex_pattern_3", "([0-9]+개의 새 메시지|[0-9]+명으로부터 메시지 [0-9]+개의 메시지)");

            regex.put("viber_regex_pattern_1",   "(.*?): (.*)");
            regex.put("viber_regex_pattern_2",   "(.*?): (.*)");
            // Here a space is required before 님이, while the facebook pattern below has none.
            regex.put("viber_regex_pattern_3",   "(.*?) 님이 ((.*)(를|을) 보냈습니다\\.)");

            regex.put("facebook_regex_pattern_1",   "(.*?): (.*)");
            regex.put("facebook_regex_pattern_2",   "(.*?): (.*)");
            regex.put("facebook_regex_pattern_3",   "(.*?)님이 ((.*)를 보냈습니다.)");
            regex.put("facebookmessenger_regex_pattern_3",   "님이 ((.*)를 보냈습니다.)");

            regex.put("skype_regex_pattern_1",   "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_2",   "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_3",   "(.*?)\n(.*)");

            // The literal @ must come first under a full match and is outside group 1, so group 1
            // holds the name without it.
            regex.put("twitter_regex_pattern_1",   "@(.*?) 님의 쪽지: (.*)");
            regex.put("twitter_regex_pattern_2",   "(.*?): (.*)");
            regex.put("twitter_regex_pattern_3",   "(.*?): (.*)");


            // 除外
            regex.put("new_message_1",     "새 메시지");
            regex.put("call_message_1",    "전화가 왔습니다");
            regex.put("call_message_2",    "통화");
            regex.put("call_message_3",    "부재중 통화");

            // The closing dot is escaped, so it matches only a literal dot.
            regex.put("line_call_pattern_1",  "라인(.*?)님에게 전화가 왔습니다\\.");
            regex.put("line_call_pattern_2",  "(.*?)님과 무료통화");
            regex.put("line_call_pattern_3",  "(.*?):부재중 통화");

            regex.put("viber_exclusion_pattern_1", "(.*?)의 그룹");

            // 除外
            regex.put("facebookmessenger_exclusion_pattern_1", "(활성 )?챗 헤드");

            // ロシア語
        } else if(lang.equals("ru_ru")) {

            // 時刻
            regex.put("time_regex_pattern_1","([0-9]|([0-1][0-9]|[2][0-3]))[:][0-5][0-9]"); // 24時間
            // From this branch on, the 12-hour markers are only AM and PM.
            regex.put("time_regex_pattern_2","(AM|PM)?( )?([0-9]|([0][0-9]|[1][0-2]))[:][0-5][0-9]( )?(AM|PM)?");// 12時間

            // 1行に送信者が含まれるパターン
            regex.put("line_regex_pattern_1",     "(.*?) : "+"(.*)");
            regex.put("line_regex_pattern_2",     "(.*?) : "+"(.*)");
            // The escaped parentheses match a literal "(а)" after the verb. Groups: 1 sender, 2
            // phrase, 3 verb, 4 what follows.
            regex.put("line_regex_pattern_3",     "(.*?) ((послал|отправил)\\(а\\) (.*))");

            // コメント（２行）
            regex.put("comm_regex_pattern_1",    "(.*?) "+"\""+"(.*)"+"\"");
            regex.put("comm_regex_pattern_2",    "(.*?) "+"\""+"((.*)"+"\\.\\."+")" );
            regex.put("comm_regex_pattern_3",    "(.*?) (sent a(.*))");

            regex.put("kakaotalk_regex_pattern_1",   "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_2",   "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_3",   "(.*?) : (.*)");

            regex.put("whatsapp_regex_pattern_1", "Сообщение от (.*?) @ (.*)");
            // The pattern ends with a lazy group, so a full match puts the rest of the text into
            // group 1, while a search can stop with group 1 empty; the same holds for every
            // line_call_pattern_1 and line_call_pattern_2 in this and later branches that ends in
            // (.*?).
            regex.put("whatsapp_regex_pattern_2", "Сообщение от (.*?)");
            regex.put("whatsapp_regex_pattern_3", "[0-9]+ (новых сообщения\\.|сообщения сообщения от [0-9]+ контактов)");

            regex.put("viber_regex_pattern_1",   "(.*?): (.*)");
            regex.put("viber_regex_pattern_2",   "(.*?): (.*)");
            // The leading word is fixed text outside any group, so group 1 is only what lies
            // between it and " отправил".
            regex.put("viber_regex_pattern_3",   "Пользователь (.*?) (отправил (.*))");

            regex.put("facebook_regex_pattern_1",   "(.*?): (.*)");
            regex.put("facebook_regex_pattern_2",   "(.*?): (.*)");
            regex.put("facebook_regex_pattern_3",   "(.*?) (отправил (.*))");
            regex.put("facebookmessenger_regex_pattern_3",   " (отправил (.*))");

            regex.put("skype_regex_pattern_1",   "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_2",   "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_3",   "(.*?)\n(.*)");

            regex.put("twitter_regex_pattern_1",   "(.*?): (.*)");
            regex.put("twitter_regex_pattern_2",   "(.*?): (.*)");
            regex.put("twitter_regex_pattern_3",   "(.*?): (.*)");


            // 除外
            regex.put("new_message_1",     "Новые сообщения");
            regex.put("call_message_1",    "Входящий звонок ");
            regex.put("call_message_2",    "звонки");
            regex.put("call_message_3",    "пропущен");

            // The pattern contains a real line break after LINE, so it matches only text split
            // over two lines at that point.
            regex.put("line_call_pattern_1",  "LINE\nВходящий звонок от пользователя (.*?)");
            regex.put("line_call_pattern_2",  "Бесплатные звонки с пользователем (.*?)");
            regex.put("line_call_pattern_3",  "(.*?): пропущен");

            regex.put("viber_exclusion_pattern_1", "(.*?) в Группа");

            // 除外
            regex.put("facebookmessenger_exclusion_pattern_1", "(Активные )?Чат-фото");

            // フランス語
        } else if(lang.equals("fr_fr")) {
            // 時刻
            regex.put("time_regex_pattern_1","([0-9]|([0-1][0-9]|[2][0-3]))[:][0-5][0-9]"); // 24時間
            regex.put("time_regex_pattern_2","(AM|PM)?( )?([0-9]|([0][0-9]|[1][0-2]))[:][0-5][0-9]( )?(AM|PM)?"); // 12時間

            // 1行に送信者が含まれるパターン
            regex.put("line_regex_pattern_1",     "(.*?) : "+"\""+"(.*)"+"\"");
            // Both keys need the message in ASCII quotes after " : "; group 2 holds the text
            // without the quotes.
            regex.put("line_regex_pattern_2",     "(.*?) : "+"\""+"(.*)"+"\"");
            // Groups: 1 sender, 2 phrase, 3 the optional "vous " and 4 the object; group 3 is null
            // when that word is absent.
            regex.put("line_regex_pattern_3",     "(.*?) ((vous )?a envoyé (.*))");

            // コメント（２行）
            regex.put("comm_regex_pattern_1",    "(.*?) "+"\""+"(.*)"+"\"");
            regex.put("comm_regex_pattern_2",    "(.*?) "+"\""+"((.*)"+"\\.\\."+")" );
            regex.put("comm_regex_pattern_3",    "(.*?) (sent a(.*))");

            regex.put("kakaotalk_regex_pattern_1",   "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_2",   "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_3",   "(.*?) : (.*)");

            regex.put("whatsapp_regex_pattern_1", "Message de (.*?) @ (.*)");
            regex.put("whatsapp_regex_pattern_2", "Message de (.*?)");
            // A count comes first, then one of two fixed endings, each ending in an escaped dot.
            regex.put("whatsapp_regex_pattern_3", "[0-9]+ (nouveaux messages\\.|messages de [0-9]+ conversations\\.)");

            regex.put("viber_regex_pattern_1",   "(.*?): (.*)");
            regex.put("viber_regex_pattern_2",   "(.*?): (.*)");
            // Groups: 1 sender, 2 phrase, 3 the article and 4 the object.
            regex.put("viber_regex_pattern_3",   "(.*?) (vous a envoyé (un|une) (.*))");

            regex.put("facebook_regex_pattern_1",   "(.*?): (.*)");
            regex.put("facebook_regex_pattern_2",   "(.*?): (.*)");
            regex.put("facebook_regex_pattern_3",   "(.*?) (a envoyé (un|une) (.*))");
            regex.put("facebookmessenger_regex_pattern_3",   " (a envoyé (un|une) (.*))");

            regex.put("skype_regex_pattern_1",   "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_2",   "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_3",   "(.*?)\n(.*)");

            regex.put("twitter_regex_pattern_1",   "(.*?): (.*)");
            regex.put("twitter_regex_pattern_2",   "(.*?): (.*)");
            regex.put("twitter_regex_pattern_3",   "(.*?): (.*)");


            // 除外
            regex.put("new_message_1",     "Nouveau message");
            regex.put("call_message_1",    "Appel entrant");
            regex.put("call_message_2",    "Appel");
            regex.put("call_message_3",    "Manqué");

            regex.put("line_call_pattern_1",  "LINE\nAppel entrant de (.*?)");
            regex.put("line_call_pattern_2",  "Appel gratuit avec (.*?)");
            regex.put("line_call_pattern_3",  "(.*?) : Manqué");

            regex.put("viber_exclusion_pattern_1", "(.*?) de Groupe");

            // 除外
            regex.put("facebookmessenger_exclusion_pattern_1", "Bulles de discussion( activées)?");

            // スペイン語
        } else if(lang.equals("es_es")) {

            // 時刻
            regex.put("time_regex_pattern_1","([0-9]|([0-1][0-9]|[2][0-3]))[:][0-5][0-9]"); // 24時間
            regex.put("time_regex_pattern_2","(AM|PM)?( )?([0-9]|([0][0-9]|[1][0-2]))[:][0-5][0-9]( )?(AM|PM)?");// 12時間

            // 1行に送信者が含まれるパターン
            regex.put("line_regex_pattern_1",     "(.*?) : "+"(.*)");
            regex.put("line_regex_pattern_2",     "(.*?) : "+"(.*)");
            // The article group also allows "sus", so groups are 1 sender, 2 phrase, 3 article and
            // 4 object.
            regex.put("line_regex_pattern_3",     "(.*?) (envió (un|una|sus) (.*))");

            // コメント（２行）
            regex.put("comm_regex_pattern_1",    "(.*?) "+"\""+"(.*)"+"\"");
            regex.put("comm_regex_pattern_2",    "(.*?) "+"\""+"((.*)"+"\\.\\."+")" );
            regex.put("comm_regex_pattern_3",    "(.*?) (sent a(.*))");

            regex.put("kakaotalk_regex_pattern_1",   "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_2",   "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_3",   "(.*?) : (.*)");

            regex.put("whatsapp_regex_pattern_1", "Mensaje de (.*?) @ (.*)");
            regex.put("whatsapp_regex_pattern_2", "Mensaje de (.*?)");
            regex.put("whatsapp_regex_pattern_3", "([0-9]+ mensajes nuevos\\.|[0-9]+ mensajes de [0-9]+ conversaciones\\.)");

            regex.put("viber_regex_pattern_1",   "(.*?): (.*)");
            regex.put("viber_regex_pattern_2",   "(.*?): (.*)");
            // "le ha" lies outside group 2, so group 2 starts at "enviado".
            regex.put("viber_regex_pattern_3",   "(.*?) le ha (enviado (un|una) (.*))");

            regex.put("facebook_regex_pattern_1",   "(.*?): (.*)");
            regex.put("facebook_regex_pattern_2",   "(.*?): (.*)");
            // Groups: 1 sender, 2 phrase, 3 the optional "ha ", 4 the verb form, 5 the article and
            // 6 the object; the messenger key below has each number one lower.
            regex.put("facebook_regex_pattern_3",   "(.*?) ((ha )?(envió|enviado) (un|una) (.*))");
            regex.put("facebookmessenger_regex_pattern_3",   " ((ha )?(envió|enviado) (un|una) (.*))");

            regex.put("skype_regex_pattern_1",   "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_2",   "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_3",   "(.*?)\n(.*)");

            regex.put("twitter_regex_pattern_1",   "(.*?): (.*)");
            regex.put("twitter_regex_pattern_2",   "(.*?): (.*)");
            regex.put("twitter_regex_pattern_3",   "(.*?): (.*)");

            // 除外
            regex.put("new_message_1",     "Nuevo mensaje");
            regex.put("call_message_1",    "Está llamando");
            regex.put("call_message_2",    "Llamada");
            regex.put("call_message_3",    "Llamada perdida");

            // Unlike most other branches, no line break follows LINE, and the ending needs an
            // escaped, literal dot.
            regex.put("line_call_pattern_1",  "LINE(.*?) te está llamando\\.");
            regex.put("line_call_pattern_2",  "Llamar gratis a (.*?)");
            regex.put("line_call_pattern_3",  "(.*?):Llamada perdida");

            regex.put("viber_exclusion_pattern_1", "(.*?) en Grupo");

            // 除外
            regex.put("facebookmessenger_exclusion_pattern_1", "Burbujas (de|del) chat( activas)?");

            // ポルトガル語（ブラジル）
        } else if(lang.equals("pt_br")) {
            // 時刻
            regex.put("time_regex_pattern_1","([0-9]|([0-1][0-9]|[2][0-3]))[:][0-5][0-9]"); // 24時間
            regex.put("time_regex_pattern_2","(AM|PM)?( )?([0-9]|([0][0-9]|[1][0-2]))[:][0-5][0-9]( )?(AM|PM)?");// 12時間

            // 1行に送信者が含まれるパターン
            regex.put("line_regex_pattern_1",     "(.*?):"+"(.*)");
            regex.put("line_regex_pattern_2",     "(.*?):"+"(.*)");
            // Groups 3 and 4 are set only by the first alternative; the contact-info alternative
            // is fixed text with escaped dots and leaves them null.
            regex.put("line_regex_pattern_3",     "(.*?) (enviou (um|uma) (.*)|lhe enviou a sua info\\. de contato\\.)");

            // コメント（２行）
            regex.put("comm_regex_pattern_1",    "(.*?) "+"\""+"(.*)"+"\"");
            regex.put("comm_regex_pattern_2",    "(.*?) "+"\""+"((.*)"+"\\.\\."+")" );
            regex.put("comm_regex_pattern_3",    "(.*?) (sent a(.*))");

            regex.put("kakaotalk_regex_pattern_1",   "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_2",   "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_3",   "(.*?) : (.*)");

            regex.put("whatsapp_regex_pattern_1", "Mensagem de (.*?) @ (.*)");
            regex.put("whatsapp_regex_pattern_2", "Mensagem de (.*?)");
            regex.put("whatsapp_regex_pattern_3", "([0-9]+ mensagens novas\\.|[0-9]+ mensagens de [0-9]+ conversas\\.)");

            regex.put("viber_regex_pattern_1",   "(.*?): (.*)");
            regex.put("viber_regex_pattern_2",   "(.*?): (.*)");
            regex.put("viber_regex_pattern_3",   "(.*?) (enviou (um|uma) (.*))");

            regex.put("facebook_regex_pattern_1",   "(.*?): (.*)");
            regex.put("facebook_regex_pattern_2",   "(.*?): (.*)");
            regex.put("facebook_regex_pattern_3",   "(.*?) (enviou (um|uma) (.*))");
            regex.put("facebookmessenger_regex_pattern_3",   " (enviou (um|uma) (.*))");

            regex.put("skype_regex_pattern_1",   "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_2",   "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_3",   "(.*?)\n(.*)");

            regex.put("twitter_regex_pattern_1",   "(.*?): (.*)");
            regex.put("twitter_regex_pattern_2",   "(.*?): (.*)");
            regex.put("twitter_regex_pattern_3",   "(.*?): (.*)");

            // 除外
            regex.put("new_message_1",     "Nova mensagem");
            regex.put("call_message_1",    "Chamada recebida");
            regex.put("call_message_2",    "Chamada");
            regex.put("call_message_3",    "Perdida");

            regex.put("line_call_pattern_1",  "LINE\nChamada recebida a partir de (.*?)");
            // The escaped dot joins the two words, so the value must contain "grat.com "
            // literally.
            regex.put("line_call_pattern_2",  "Chamada grat\\.com (.*?)");
            regex.put("line_call_pattern_3",  "(.*?):Perdida");


            regex.put("viber_exclusion_pattern_1", "(.*?) em Grupo");

            // 除外
            regex.put("facebookmessenger_exclusion_pattern_1", "Ícones de bate-papo( ativos)?");

            // ポルトガル語（ポルトガル）
        } else if(lang.equals("pt_pt")) {
            // 時刻
            regex.put("time_regex_pattern_1","([0-9]|([0-1][0-9]|[2][0-3]))[:][0-5][0-9]"); // 24時間
            regex.put("time_regex_pattern_2","(AM|PM)?( )?([0-9]|([0][0-9]|[1][0-2]))[:][0-5][0-9]( )?(AM|PM)?");// 12時間

            // 1行に送信者が含まれるパターン
            regex.put("line_regex_pattern_1",     "(.*?) : "+"(.*)");
            regex.put("line_regex_pattern_2",     "(.*?) : "+"(.*)");
            // The inner alternation lets the phrase be a sticker, an article and object, or the
            // contact wording; only the middle choice sets the article and object groups.
            regex.put("line_regex_pattern_3",     "(.*?) (enviou (sticker\\.|(um|uma) (.*)|informações contato))");

            // コメント（２行）
            regex.put("comm_regex_pattern_1",    "(.*?) "+"\""+"(.*)"+"\"");
            regex.put("comm_regex_pattern_2",    "(.*?) "+"\""+"((.*)"+"\\.\\."+")" );
            regex.put("comm_regex_pattern_3",    "(.*?) (sent a(.*))");

            regex.put("kakaotalk_regex_pattern_1",   "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_2",   "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_3",   "(.*?) : (.*)");

            regex.put("whatsapp_regex_pattern_1", "Mensagem de (.*?) @ (.*)");
            regex.put("whatsapp_regex_pattern_2", "Mensagem de (.*?)");
            regex.put("whatsapp_regex_pattern_3", "([0-9]+ mensagens novas\\.|[0-9]+ mensagens de [0-9]+ conversas\\.)");

            regex.put("viber_regex_pattern_1",   "(.*?): (.*)");
            regex.put("viber_regex_pattern_2",   "(.*?): (.*)");
            // The hyphen in "enviou-lhe" is literal, so this differs from the facebook pattern
            // below, which needs "enviou" followed by a space.
            regex.put("viber_regex_pattern_3",   "(.*?) (enviou-lhe (um|uma) (.*))");

            regex.put("facebook_regex_pattern_1",   "(.*?): (.*)");
            regex.put("facebook_regex_pattern_2",   "(.*?): (.*)");
            regex.put("facebook_regex_pattern_3",   "(.*?) (enviou (um|uma) (.*))");
            regex.put("facebookmessenger_regex_pattern_3",   " (enviou (um|uma) (.*))");

            regex.put("skype_regex_pattern_1",   "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_2",   "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_3",   "(.*?)\n(.*)");

            regex.put("twitter_regex_pattern_1",   "(.*?): (.*)");
            regex.put("twitter_regex_pattern_2",   "(.*?): (.*)");
            regex.put("twitter_regex_pattern_3",   "(.*?): (.*)");

            // 除外
            regex.put("new_message_1",     "Nova mensagem");
            regex.put("call_message_1",    "Chamada recebida");
            regex.put("call_message_2",    "Chamada");
            regex.put("call_message_3",    "Perdida");

            regex.put("line_call_pattern_1",  "LINE\nChamada de (.*?)");
            regex.put("line_call_pattern_2",  "Chamada gratuita com (.*?)");
            regex.put("line_call_pattern_3",  "(.*?):Perdida");


            regex.put("viber_exclusion_pattern_1", "(.*?) em Grupo");

            // 除外
            regex.put("facebookmessenger_exclusion_pattern_1", "Ícones de (Chat|chat)( ativos)?");

            // ドイツ語
        } else if(lang.equals("de_de")) {
            // 時刻
            regex.put("time_regex_pattern_1","([0-9]|([0-1][0-9]|[2][0-3]))[:][0-5][0-9]"); // 24時間
            regex.put("time_regex_pattern_2","(AM|PM)?( )?([0-9]|([0][0-9]|[1][0-2]))[:][0-5][0-9]( )?(AM|PM)?");// 12時間

            // 1行に送信者が含まれるパターン
            regex.put("line_regex_pattern_1",     "(.*?) : "+"(.*)");
            regex.put("line_regex_pattern_2",     "(.*?) : "+"(.*)");
            // The article group also accepts "Ihnen", so group 3 may hold that word instead of an
            // article.
            regex.put("line_regex_pattern_3",     "(.*?) (hat (ein|eine|einen|Ihnen) (.*))");

            // コメント（２行）
            regex.put("comm_regex_pattern_1",    "(.*?) "+"\""+"(.*)"+"\"");
            regex.put("comm_regex_pattern_2",    "(.*?) "+"\""+"((.*)"+"\\.\\."+")" );
            regex.put("comm_regex_pattern_3",    "(.*?) (sent a(.*))");

            regex.put("kakaotalk_regex_pattern_1",   "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_2",   "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_3",   "(.*?) : (.*)");

            regex.put("whatsapp_regex_pattern_1", "Nachricht von (.*?) @ (.*)");
            regex.put("whatsapp_regex_pattern_2", "Nachricht von (.*?)");
            regex.put("whatsapp_regex_pattern_3", "[0-9]+ (neue Nachrichten\\.|Nachrichten in [0-9]+ Chats\\.)");

            regex.put("viber_regex_pattern_1",   "(.*?): (.*)");
            regex.put("viber_regex_pattern_2",   "(.*?): (.*)");
            // The fixed " gesendet" ending forces the greedy group 4 to give back characters, so
            // group 4 is the text between the article and that last word.
            regex.put("viber_regex_pattern_3",   "(.*?) (hat Ihnen (ein|einen) (.*) gesendet)");

            regex.put("facebook_regex_pattern_1",   "(.*?): (.*)");
            regex.put("facebook_regex_pattern_2",   "(.*?): (.*)");
            regex.put("facebook_regex_pattern_3",   "(.*?) (hat (ein|eine|einen) (.*))");
            regex.put("facebookmessenger_regex_pattern_3",   " (hat (ein|eine|einen) (.*))");

            regex.put("skype_regex_pattern_1",   "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_2",   "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_3",   "(.*?)\n(.*)");

            regex.put("twitter_regex_pattern_1",   "(.*?): (.*)");
            regex.put("twitter_regex_pattern_2",   "(.*?): (.*)");
            regex.put("twitter_regex_pattern_3",   "(.*?): (.*)");

            // 除外
            regex.put("new_message_1",      "Neue Nachrichten");
            regex.put("call_message_1",    "Eingehender Anruf");
            regex.put("call_message_2",    "Anruf");
            regex.put("call_message_3",    "Entgangen");

            regex.put("line_call_pattern_1", "LINE\nEingehender Anruf von (.*?)");
            regex.put("line_call_pattern_2", "Gratis-Anruf mit (.*?)");
            regex.put("line_call_pattern_3", "(.*?):Entgangen");

            regex.put("viber_exclusion_pattern_1", "(.*?) in Gruppe");

            // 除外
            regex.put("facebookmessenger_exclusion_pattern_1", "Chatsymbole( aktiv)?");

            // イタリア語
        } else if(lang.equals("it_it")) {

            // 時刻
            regex.put("time_regex_pattern_1","([0-9]|([0-1][0-9]|[2][0-3]))[:][0-5][0-9]"); // 24時間
            regex.put("time_regex_pattern_2","(AM|PM)?( )?([0-9]|([0][0-9]|[1][0-2]))[:][0-5][0-9]( )?(AM|PM)?");// 12時間

            // 1行に送信者が含まれるパターン
            regex.put("line_regex_pattern_1",     "(.*?) : "+"(.*)");
            regex.put("line_regex_pattern_2",     "(.*?) : "+"(.*)");
            // Groups: 1 sender, 2 phrase, 3 optional "ti ", 4 the verb and 5 the object.
            regex.put("line_regex_pattern_3",     "(.*?) ((ti )?(ha|hanno) inviato (.*))");

            // コメント（２行）
            regex.put("comm_regex_pattern_1",    "(.*?) "+"\""+"(.*)"+"\"");
            regex.put("comm_regex_pattern_2",    "(.*?) "+"\""+"((.*)"+"\\.\\."+")" );
            regex.put("comm_regex_pattern_3",    "(.*?) (sent a(.*))");

            regex.put("kakaotalk_regex_pattern_1",   "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_2",   "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_3",   "(.*?) : (.*)");

            regex.put("whatsapp_regex_pattern_1", "Messaggio da (.*?) @ (.*)");
            regex.put("whatsapp_regex_pattern_2", "Messaggio da (.*?)");
            // The second alternative needs a count of conversations after "in"; the first ends in
            // an escaped dot.
            regex.put("whatsapp_regex_pattern_3", "[0-9]+ (nuovi messaggi\\.|messaggi messaggi in [0-9]+ conversazioni)");

            regex.put("viber_regex_pattern_1",   "(.*?): (.*)");
            regex.put("viber_regex_pattern_2",   "(.*?): (.*)");
            regex.put("viber_regex_pattern_3",   "(.*?) ti (ha inviato (un|una) (.*))");

            regex.put("facebook_regex_pattern_1",   "(.*?): (.*)");
            regex.put("facebook_regex_pattern_2",   "(.*?): (.*)");
            regex.put("facebook_regex_pattern_3",   "(.*?) (ha inviato (.*))");
            regex.put("facebookmessenger_regex_pattern_3",   " (ha inviato (.*))");

            regex.put("skype_regex_pattern_1",   "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_2",   "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_3",   "(.*?)\n(.*)");

            regex.put("twitter_regex_pattern_1",   "(.*?): (.*)");
            regex.put("twitter_regex_pattern_2",   "(.*?): (.*)");
            regex.put("twitter_regex_pattern_3",   "(.*?): (.*)");

            // 除外
            regex.put("new_message_1",     "Nuovi messaggi");
            regex.put("call_message_1",    "Chiamata in arrivo");
            regex.put("call_message_2",    "Chiamate");
            regex.put("call_message_3",    "Chiamata persa");

            regex.put("line_call_pattern_1", "LINE\nChiamata in arrivo da (.*?)");
            // No space follows "con", so group 1 starts with the space: "Chiamate gratis con X"
            // gives group 1 " X" under a full match.
            regex.put("line_call_pattern_2", "Chiamate gratis con(.*?)");
            regex.put("line_call_pattern_3", "(.*?):Chiamata persa");

            regex.put("viber_exclusion_pattern_1", "(.*?) in Gruppo");

            // 除外
            regex.put("facebookmessenger_exclusion_pattern_1", "Anteprime (della|delle) chat( attive)?");

            // タイ語
        } else if(lang.equals("th_th")) {

            // 時刻
            regex.put("time_regex_pattern_1","([0-9]|([0-1][0-9]|[2][0-3]))[:][0-5][0-9]"); // 24時間
            regex.put("time_regex_pattern_2","(AM|PM)?( )?([0-9]|([0][0-9]|[1][0-2]))[:][0-5][0-9]( )?(AM|PM)?"); // 12時間

            // 1行に送信者が含まれるパターン
            regex.put("line_regex_pattern_1",     "(.*?):"+"(.*)");
            regex.put("line_regex_pattern_2",     "(.*?):"+"(.*)");
            // The prefix group is optional, so groups are 1 sender, 2 phrase, 3 the optional
            // prefix (null when absent) and 4 the rest.
            regex.put("line_regex_pattern_3",     "(.*?) ((ได้)?ส่ง(.*))");

            // 2行
            regex.put("comm_regex_pattern_1",    "(.*?) "+"\""+"(.*)"+"\"");
            regex.put("comm_regex_pattern_2",    "(.*?) "+"\""+"((.*)"+"\\.\\."+")" );
            regex.put("comm_regex_pattern_3",    "(.*?) (sent a(.*))");

            regex.put("kakaotalk_regex_pattern_1",   "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_2",   "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_3",   "(.*?) : (.*)");

            // No space separates the fixed prefix from group 1, unlike the other branches.
            regex.put("whatsapp_regex_pattern_1", "ข้อความจาก(.*?) @ (.*)");
            regex.put("whatsapp_regex_pattern_2", "ข้อความจาก(.*?)");
            regex.put("whatsapp_regex_pattern_3", "[0-9]+ (ข้อความใหม่|ข้อความ ข้อความจาก [0-9]+ คน)");

            regex.put("viber_regex_pattern_1",   "(.*?): (.*)");
            regex.put("viber_regex_pattern_2",   "(.*?): (.*)");
            // The phrase must end with the fixed suffix after group 3, so the greedy group 3 stops
            // just before it.
            regex.put("viber_regex_pattern_3",   "(.*?) (ได้ส่ง(.*)ให้กับคุณ)");

            regex.put("facebook_regex_pattern_1",   "(.*?): (.*)");
            regex.put("facebook_regex_pattern_2",   "(.*?): (.*)");
            regex.put("facebook_regex_pattern_3",   "(.*?) (ส่ง(.*))");
            regex.put("facebookmessenger_regex_pattern_3",   " (ส่ง(.*))");

            regex.put("skype_regex_pattern_1",   "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_2",   "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_3",   "(.*?)\n(.*)");

            regex.put("twitter_regex_pattern_1",   "(.*?): (.*)");
            regex.put("twitter_regex_pattern_2",   "(.*?): (.*)");
            regex.put("twitter_regex_pattern_3",   "(.*?): (.*)");

            // 除外
            regex.put("new_message_1",     "ข้อความใหม่");
            regex.put("call_message_1",    "มีสายเรียกเข้า");
            regex.put("call_message_2",    "โทร");
            regex.put("call_message_3",    "สายที่ไม่ได้รับ");

            // Like the other two-line patterns, this needs a real line break after the first word.
            regex.put("line_call_pattern_1", "ไลน์\nมีสายเรียกเข้าจาก (.*?)");
            regex.put("line_call_pattern_2", "โทรฟรีกับ (.*?)");
            regex.put("line_call_pattern_3", "(.*?):สายที่ไม่ได้รับ");

            regex.put("viber_exclusion_pattern_1", "(.*?) ใน กลุ่ม");

            // 除外
            regex.put("facebookmessenger_exclusion_pattern_1", "Chat heads( ใช้งานอยู่)?");

            // 世界共通
        }else{
            // 時刻
            regex.put("time_regex_pattern_1","([0-9]|([0-1][0-9]|[2][0-3]))[:][0-5][0-9]"); // 24時間
            // The last branch serves every code not listed above, including differently cased
            // forms of the listed ones.
            regex.put("time_regex_pattern_2","(AM|PM)?( )?([0-9]|([0][0-9]|[1][0-2]))[:][0-5][0-9]( )?(AM|PM)?");// 12時間

            // 1行に送信者が含まれるパターン
            regex.put("line_regex_pattern_1",     "(.*?) : "+"(.*)");
            regex.put("line_regex_pattern_2",     "(.*?) : "+"(.*)");
            // No space follows "a" or "you", so "X sent you a photo" gives group 3 "you" and group
            // 4 " a photo", and "X sent an image" gives group 3 "a" and group 4 "n image".
            regex.put("line_regex_pattern_3",     "(.*?) (sent (a|you)(.*))");

            // コメント（２行）
            regex.put("comm_regex_pattern_1",    "(.*?) "+"\""+"(.*)"+"\"");
            regex.put("comm_regex_pattern_2",    "(.*?) "+"\""+"((.*)"+"\\.\\."+")" );
            regex.put("comm_regex_pattern_3",    "(.*?) (sent a(.*))");

            regex.put("kakaotalk_regex_pattern_1",   "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_2",   "(.*?) : (.*)");
            regex.put("kakaotalk_regex_pattern_3",   "(.*?) : (.*)");

            regex.put("whatsapp_regex_pattern_1", "Message from (.*?) @ (.*)");
            regex.put("whatsapp_regex_pattern_2", "Message from (.*?)");
            regex.put("whatsapp_regex_pattern_3", "[0-9]+ (new messages\\.|messages from [0-9]+ conversations\\.)");

            regex.put("viber_regex_pattern_1",   "(.*?): (.*)");
            regex.put("viber_regex_pattern_2",   "(.*?): (.*)");
            // "sent you a" is followed directly by group 3, so "X sent you an image" gives group 3
            // "n image".
            regex.put("viber_regex_pattern_3",   "(.*?) (sent you a(.*))");

            regex.put("facebook_regex_pattern_1",   "(.*?): (.*)");
            regex.put("facebook_regex_pattern_2",   "(.*?): (.*)");
            regex.put("facebook_regex_pattern_3",   "(.*?) (sent (.*))");
            // The leading space is required, and the phrase is group 1 and the object group 2.
            regex.put("facebookmessenger_regex_pattern_3",   " (sent (.*))");

            regex.put("skype_regex_pattern_1",   "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_2",   "(.*?)\n(.*)");
            regex.put("skype_regex_pattern_3",   "(.*?)\n(.*)");

            regex.put("twitter_regex_pattern_1",   "(.*?): (.*)");
            regex.put("twitter_regex_pattern_2",   "(.*?): (.*)");
            regex.put("twitter_regex_pattern_3",   "(.*?): (.*)");

            // 除外
            regex.put("new_message_1",     "New message");
            regex.put("call_message_1",    "Incoming call");
            regex.put("call_message_2",    "Call");
            regex.put("call_message_3",    "Missed call");

            regex.put("line_call_pattern_1",  "LINE\nIncoming call from (.*?)");
            regex.put("line_call_pattern_2",  "Free call with (.*?)");
            // Only the word "Missed" is needed after the colon, so a full match on "X:Missed call"
            // fails, while a search finds it.
            regex.put("line_call_pattern_3", "(.*?):Missed");

            regex.put("viber_exclusion_pattern_1", "(.*?) in Group");

            // 除外
            regex.put("facebookmessenger_exclusion_pattern_1", "Chat heads( active)?");
        }

        // The map returned always has the same 36 keys; only the values depend on the branch that
        // ran.
        return regex;
    }


}
