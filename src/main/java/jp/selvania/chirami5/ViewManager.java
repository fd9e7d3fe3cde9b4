/*
 * Uses a Context's resources and settings to answer lookups for a set of messaging apps and to
 * turn plain message text into small HTML fragments. The name-to-package and name-to-icon lookups
 * compare the given string with localized string resources in a fixed order and return an empty
 * string or 0 when nothing matches; the package-to-name lookup goes the other way by prefix. A
 * separate check reads the secure setting that lists enabled notification listeners and looks for
 * this package's listener service. The text methods are independent string passes: entity
 * escaping, newline-to-break, and two emoji token tables that both emit <img src="em_..."> tags.
 * Escaping has to run before the tag-producing passes, because afterwards it would turn their
 * angle brackets and quotes into visible text; no emoji token contains &, <, > or a double quote,
 * so escaping first leaves every token matchable.
 */
package jp.selvania.chirami5;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import jp.selvania.chirami5.utils.Logger;

/**
 * Keeps no state besides the context and caches nothing: every method reads resources or settings
 * afresh on each call, so results follow the current configuration and locale.
 */
public class ViewManager {

    /**
     * Package-private and assigned only in the constructor; every method dereferences it, so an
     * instance built with a null context fails with a NullPointerException on its first call, not
     * at construction.
     */
    Context context;

    /**
     * Stores the given reference as is; the only calls made on it are getResources and
     * getContentResolver.
     */
    public ViewManager(Context context) {
        this.context = context;
    }

    /**
     * Reads the secure setting "enabled_notification_listeners", a colon-separated list of
     * component names, and returns true when one entry equals this package's
     * MyNotificationListenerService component, ignoring letter case; otherwise it returns false.
     */
    public boolean isEnabledNotificationListeners() {

        // 利用可能な状態として登録されているアプリ一覧を取得する
        final String enabledNotificationListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        // Settings.Secure.getString returns null when the key is absent, and TextUtils.isEmpty
        // treats null and "" alike, so both go straight to false without splitting.
        if (!TextUtils.isEmpty(enabledNotificationListeners)) {
            // : で文字列を分割
            final String[] names = enabledNotificationListeners.split(":");
            // Entries have the form package/class. For a value such as
            // "a.b/a.b.Svc:jp.selvania.chirami5/jp.selvania.chirami5.MyNotificationListenerService",
            // split yields two names; the first fails the comparison and the second matches.
            for (String name : names) {
                // Logs each entry inspected under the tag "test", up to and including the matching
                // one.
                Logger.d("test", "enabled_notification_listeners : " + name);
                // アプリ一覧の中に自身の名前があるか否か
                if (name.equalsIgnoreCase("jp.selvania.chirami5/jp.selvania.chirami5" + "." + "MyNotificationListenerService")) {
                    // Returns on the first match, so entries after it are neither compared nor
                    // logged.
                    return true;
                }
            }
        }
        // Reached when the setting is null or empty, or when no entry equals the service's
        // component name.
        return false;

    }

    /**
     * Maps a display name to its package name: each branch compares getApp with one name resource
     * and, on the first equal one, reads the paired package resource. The same ten apps appear in
     * the same order here, in getAppByPkg and in getIconByApp.
     */
    public String getPkgByApp(String getApp) {

        // The empty string is the no-match result, not null, so callers have to test with isEmpty;
        // getAppByPkg keeps the same convention.
        String pkgName = "";

        // getApp is the receiver of equals, so a null argument throws a NullPointerException
        // before any comparison. The match is exact and case-sensitive against the name as
        // localized for the current configuration, so a spelling from another locale's strings
        // does not match.
        if (getApp.equals(context.getResources().getString(R.string.chirami_name))) {
            pkgName = context.getResources().getString(R.string.chirami_package);
        } else if (getApp.equals(context.getResources().getString(R.string.line_name))) {
            pkgName = context.getResources().getString(R.string.line_package);
        } else if (getApp.equals(context.getResources().getString(R.string.comm_name))) {
            pkgName = context.getResources().getString(R.string.comm_package);
        } else if (getApp.equals(context.getResources().getString(R.string.kakaotalk_name))) {
            pkgName = context.getResources().getString(R.string.kakaotalk_package);
        } else if (getApp.equals(context.getResources().getString(R.string.whatsapp_name))) {
            pkgName = context.getResources().getString(R.string.whatsapp_package);
        } else if (getApp.equals(context.getResources().getString(R.string.viber_name))) {
            pkgName = context.getResources().getString(R.string.viber_package);
        } else if (getApp.equals(context.getResources().getString(R.string.facebook_name))) {
            pkgName = context.getResources().getString(R.string.facebook_package);
        } else if (getApp.equals(context.getResources().getString(R.string.facebookmessenger_name))) {
            pkgName = context.getResources().getString(R.string.facebookmessenger_package);
        } else if (getApp.equals(context.getResources().getString(R.string.skype_name))) {
            pkgName = context.getResources().getString(R.string.skype_package);
        } else if (getApp.equals(context.getResources().getString(R.string.twitter_name))) {
            pkgName = context.getResources().getString(R.string.twitter_package);
        }

        // Example: the exact text of R.string.line_name fails the first branch, matches the second
        // and returns R.string.line_package's text; a string that differs from every name
        // resource, even only in letter case, returns "".
        return pkgName;

    }

    /**
     * Inverse of getPkgByApp: tries each package resource as a prefix of getPkg and returns the
     * paired name resource. For any listed package p, the result is the name that getPkgByApp maps
     * to p, unless an earlier listed package is also a prefix of p.
     */
    public String getAppByPkg(String getPkg) {

        String appName = "";

        // startsWith, not equals, so a package that extends a listed one (the listed package
        // followed by ".sub", say) still maps to that app. Branches run top-down and the first
        // matching prefix wins; if one listed package were a prefix of a later one, packages
        // starting with the longer one would get the earlier app's name, so more specific prefixes
        // belong earlier.
        if (getPkg.startsWith(context.getResources().getString(R.string.chirami_package))) {
            appName = context.getResources().getString(R.string.chirami_name);
        } else if (getPkg.startsWith(context.getResources().getString(R.string.line_package))) {
            appName = context.getResources().getString(R.string.line_name);
        } else if (getPkg.startsWith(context.getResources().getString(R.string.comm_package))) {
            appName = context.getResources().getString(R.string.comm_name);
        } else if (getPkg.startsWith(context.getResources().getString(R.string.kakaotalk_package))) {
            appName = context.getResources().getString(R.string.kakaotalk_name);
        } else if (getPkg.startsWith(context.getResources().getString(R.string.whatsapp_package))) {
            appName = context.getResources().getString(R.string.whatsapp_name);
        } else if (getPkg.startsWith(context.getResources().getString(R.string.viber_package))) {
            appName = context.getResources().getString(R.string.viber_name);
        } else if (getPkg.startsWith(context.getResources().getString(R.string.facebook_package))) {
            appName = context.getResources().getString(R.string.facebook_name);
        } else if (getPkg.startsWith(context.getResources().getString(R.string.facebookmessenger_package))) {
            appName = context.getResources().getString(R.string.facebookmessenger_name);
        } else if (getPkg.startsWith(context.getResources().getString(R.string.skype_package))) {
            appName = context.getResources().getString(R.string.skype_name);
        } else if (getPkg.startsWith(context.getResources().getString(R.string.twitter_package))) {
            appName = context.getResources().getString(R.string.twitter_name);
        }

        // Returns "" when no listed package is a prefix of getPkg; a null getPkg throws on the
        // first startsWith.
        return appName;

    }

    /**
     * Uses the same exact, case-sensitive name comparison and branch order as getPkgByApp, so a
     * name that resolves to a package there resolves to an icon here. Only the comparison touches
     * resources; the returned ids are compile-time R.drawable constants.
     */
    public int getIconByApp(String getApp) {

        // 0 is the no-match result; Android never assigns 0 as a resource id, so callers can test
        // for it before using the value as a drawable.
        int appIcon = 0;

        if (getApp.equals(context.getResources().getString(R.string.chirami_name))) {
            appIcon = R.drawable.ic_app_chirami;
        } else if (getApp.equals(context.getResources().getString(R.string.line_name))) {
            appIcon = R.drawable.ic_app_line;
        } else if (getApp.equals(context.getResources().getString(R.string.comm_name))) {
            appIcon = R.drawable.ic_app_comm;
        } else if (getApp.equals(context.getResources().getString(R.string.kakaotalk_name))) {
            appIcon = R.drawable.ic_app_kakaotalk;
        } else if (getApp.equals(context.getResources().getString(R.string.whatsapp_name))) {
            appIcon = R.drawable.ic_app_whatsapp;
        } else if (getApp.equals(context.getResources().getString(R.string.viber_name))) {
            appIcon = R.drawable.ic_app_viber;
        } else if (getApp.equals(context.getResources().getString(R.string.facebook_name))) {
            appIcon = R.drawable.ic_app_facebook;
        } else if (getApp.equals(context.getResources().getString(R.string.facebookmessenger_name))) {
            appIcon = R.drawable.ic_app_facebookmessenger;
        } else if (getApp.equals(context.getResources().getString(R.string.skype_name))) {
            appIcon = R.drawable.ic_app_skype;
        } else if (getApp.equals(context.getResources().getString(R.string.twitter_name))) {
            appIcon = R.drawable.ic_app_twitter;
        }

        return appIcon;

    }

    /**
     * Escapes the four characters &, <, > and the double quote as HTML entities, leaving all other
     * text as it is.
     */
    public String htmlspecialchars(String str) {
        // "&" has to be replaced first. Done later, it would re-escape the entities made by the
        // other lines: "<" becomes "&lt;" and then "&amp;lt;".
        str = str.replace("&", "&amp;");
        str = str.replace("<", "&lt;");
        str = str.replace(">", "&gt;");
        // Last of the four replacements; a single quote is not among them and passes through
        // unchanged.
        str = str.replace("\"", "&quot;");
        // Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null str throws a
        // NullPointerException on the first replace.
        return str;
    }

    /**
     * Turns line breaks into HTML break tags so that multi-line text keeps its layout once
     * rendered as HTML.
     */
    public String nl2br(String str) {
        // Replaces the exact sequence held by the line.separator property, which is "\n" on
        // Android. A text with "\r\n" line ends then becomes "\r<br />", and a lone "\r" stays as
        // it is. The tag takes the separator's place, so the result has no line breaks left.
        str = str.replace(System.getProperty("line.separator"), "<br />");
        return str;
    }

    /**
     * Turns Japanese parenthesized tokens into inline <img> tags whose src is a bare em_ name with
     * no path or extension. It is a straight sequence of whole-string replacements, one per token,
     * every one literal except the (やった.) pattern.
     */
    public String replaceEmojiLine(String str) {
        // Each replace scans the whole current string and swaps every occurrence. The tags
        // produced contain no parentheses, so no later token can match inside an earlier tag.
        str = str.replace("(キュンキュン)", "<img src=\"em_love\">");
        str = str.replace("(ぎゃはは)", "<img src=\"em_hahaha\">");
        str = str.replace("(おねがい)", "<img src=\"em_please\">");
        str = str.replace("(えっ!?)", "<img src=\"em_shocked\">");
        str = str.replace("(うぅっ)", "<img src=\"em_sad\">");
        str = str.replace("(ゴーン)", "<img src=\"em_ohno\">");
        str = str.replace("(激怒)", "<img src=\"em_superangry\">");
        str = str.replace("(イヒッ)", "<img src=\"em_hee\">");
        str = str.replace("(えへへ)", "<img src=\"em_moongrin\">");
        str = str.replace("(あちゃー)", "<img src=\"em_oops\">");
        str = str.replace("(ナイス)", "<img src=\"em_moonwink\">");
        str = str.replace("(ホッ)", "<img src=\"em_content\">");
        str = str.replace("(なんと!?)", "<img src=\"em_gasp\">");
        str = str.replace("(しゅん)", "<img src=\"em_blue\">");
        str = str.replace("(もぐもぐ)", "<img src=\"em_nomnom\">");
        str = str.replace("(たらりー)", "<img src=\"em_ah\">");
        // replaceAll takes a regular expression: the escaped parentheses are literal and "."
        // stands for exactly one character other than a line terminator. Example: "(やった!)" becomes
        // the em_atlast tag, while "(やった)" and "(やった!!)" stay as they are. The replacement text
        // contains no $ or backslash, so it is inserted verbatim.
        str = str.replaceAll("\\(やった.\\)", "<img src=\"em_atlast\">");
        str = str.replace("(あはは)", "<img src=\"em_haha\">");
        str = str.replace("(きらら)", "<img src=\"em_sparklingeyes\">");
        str = str.replace("(ぶちゅー)", "<img src=\"em_kissme\">");
        str = str.replace("(べぇー)", "<img src=\"em_tongueout\">");
        str = str.replace("(固まる)", "<img src=\"em_frozen\">");
        str = str.replace("(ちゅっ)", "<img src=\"em_conykiss\">");
        str = str.replace("(フッ)", "<img src=\"em_hmph\">");
        str = str.replace("(ぶるっ)", "<img src=\"em_brr\">");
        str = str.replace("(げっそり)", "<img src=\"em_halfdead\">");
        str = str.replace("(ギラーン)", "<img src=\"em_sharp\">");
        str = str.replace("(げっ!?)", "<img src=\"em_panic\">");
        str = str.replace("(ねむい)", "<img src=\"em_dozeoff\">");
        str = str.replace("(デレー)", "<img src=\"em_aww\">");
        str = str.replace("(ピキッ)", "<img src=\"em_argh\">");
        str = str.replace("(ポッ)", "<img src=\"em_hello\">");
        str = str.replace("(ハッ!?)", "<img src=\"em_eh\">");
        str = str.replace("(おやすみ)", "<img src=\"em_goodnight\">");
        str = str.replace("(むかーっ)", "<img src=\"em_stressed\">");
        str = str.replace("(やつれる)", "<img src=\"em_wornout\">");
        str = str.replace("(なにっ!?)", "<img src=\"em_what\">");
        str = str.replace("(Jウィンク)", "<img src=\"em_jameswink\">");
        str = str.replace("(一目惚れ)", "<img src=\"em_attracted\">");
        str = str.replace("(知らんぷり)", "<img src=\"em_whome\">");
        str = str.replace("(わーい)", "<img src=\"em_happy\">");
        str = str.replace("(にこ)", "<img src=\"em_smile\">");
        str = str.replace("(笑顔)", "<img src=\"em_laugh\">");
        str = str.replace("(きゅん)", "<img src=\"em_blush\">");
        str = str.replace("(ういんく)", "<img src=\"em_wink\">");
        str = str.replace("(うれしい)", "<img src=\"em_glad\">");
        str = str.replace("(ハートキス)", "<img src=\"em_blowkiss\">");
        // (キス) cannot match inside (ハートキス), because that token has ト and not "(" directly before
        // キス. The same holds for every short token and a longer one that contains its text, such
        // as (ハート) and (1ハート), so lines like these may be reordered without changing the output.
        str = str.replace("(キス)", "<img src=\"em_kiss\">");
        str = str.replace("(ぽっ)", "<img src=\"em_baffled\">");
        str = str.replace("(ほっ)", "<img src=\"em_relief\">");
        str = str.replace("(にやり)", "<img src=\"em_grin\">");
        str = str.replace("(あっかんべ)", "<img src=\"em_kidding\">");
        str = str.replace("(べー)", "<img src=\"em_funny\">");
        str = str.replace("(しらー)", "<img src=\"em_unamused\">");
        str = str.replace("(にた)", "<img src=\"em_smirk\">");
        str = str.replace("(たらー)", "<img src=\"em_bittersmile\">");
        str = str.replace("(うーん)", "<img src=\"em_hm\">");
        str = str.replace("(えー)", "<img src=\"em_disappointed\">");
        str = str.replace("(もうやだ)", "<img src=\"em_unbearable\">");
        str = str.replace("(あせ)", "<img src=\"em_coldsweat\">");
        str = str.replace("(困る)", "<img src=\"em_exasperated\">");
        str = str.replace("(がーん)", "<img src=\"em_anguished\">");
        str = str.replace("(ごめん)", "<img src=\"em_tired\">");
        str = str.replace("(涙)", "<img src=\"em_tear\">");
        str = str.replace("(えーん)", "<img src=\"em_crying\">");
        str = str.replace("(うれし泣き)", "<img src=\"em_tearsofjoy\">");
        str = str.replace("(ふらふら)", "<img src=\"em_astonished\">");
        str = str.replace("(さいあく)", "<img src=\"em_scream\">");
        str = str.replace("(むっ)", "<img src=\"em_pouting\">");
        str = str.replace("(怒る)", "<img src=\"em_angry\">");
        str = str.replace("(居眠り)", "<img src=\"em_dozing\">");
        str = str.replace("(ごほごほ)", "<img src=\"em_mask\">");
        str = str.replace("(ぼー)", "<img src=\"em_dazed\">");
        str = str.replace("(にゃー)", "<img src=\"em_catface\">");
        str = str.replace("(うまー)", "<img src=\"em_yummy\">");
        str = str.replace("(ぶた)", "<img src=\"em_pig\">");
        str = str.replace("(ねこ)", "<img src=\"em_cat\">");
        str = str.replace("(いぬ)", "<img src=\"em_dog\">");
        str = str.replace("(おばけ)", "<img src=\"em_ghost\">");
        str = str.replace("(ハロウィン)", "<img src=\"em_halloween\">");
        str = str.replace("(あくま)", "<img src=\"em_imp\">");
        str = str.replace("(どくろ)", "<img src=\"em_skull\">");
        str = str.replace("(うんち)", "<img src=\"em_poop\">");
        str = str.replace("(ファイヤー)", "<img src=\"em_fire\">");
        // ASCII tokens such as (yes), (no), (OK), (PC) and (TV) also appear in replaceEmojiLineEn,
        // sometimes in a different case: this table matches (OK) while the English one matches
        // (ok). replace is case-sensitive, so (Ok) matches neither.
        str = str.replace("(yes)", "<img src=\"em_yes\">");
        str = str.replace("(no)", "<img src=\"em_no\">");
        str = str.replace("(トイレ)", "<img src=\"em_toilet\">");
        str = str.replace("(むかっ)", "<img src=\"em_rage\">");
        str = str.replace("(びくっ)", "<img src=\"em_surprise\">");
        str = str.replace("(しずく)", "<img src=\"em_drop\">");
        str = str.replace("(ダッシュ)", "<img src=\"em_dash\">");
        str = str.replace("(眠い)", "<img src=\"em_sleepy\">");
        str = str.replace("(唇)", "<img src=\"em_lips\">");
        str = str.replace("(きらきら)", "<img src=\"em_shiny\">");
        str = str.replace("(目)", "<img src=\"em_eyes\">");
        str = str.replace("(耳)", "<img src=\"em_ear\">");
        str = str.replace("(雷)", "<img src=\"em_thunder\">");
        str = str.replace("(三日月)", "<img src=\"em_moon\">");
        str = str.replace("(太陽)", "<img src=\"em_sun\">");
        str = str.replace("(雨)", "<img src=\"em_rain\">");
        str = str.replace("(雪)", "<img src=\"em_snow\">");
        str = str.replace("(雲)", "<img src=\"em_cloud\">");
        str = str.replace("(OK)", "<img src=\"em_ok\">");
        str = str.replace("(ブーイング)", "<img src=\"em_boo\">");
        str = str.replace("(チョキ)", "<img src=\"em_scissors\">");
        str = str.replace("(パー)", "<img src=\"em_paper\">");
        str = str.replace("(グー)", "<img src=\"em_rock\">");
        str = str.replace("(拍手)", "<img src=\"em_clap\">");
        // (!) is not a substring of (!?), since the character after ! differs, so the two
        // replacements act independently of their order.
        str = str.replace("(!)", "<img src=\"em_exclamation\">");
        str = str.replace("(!?)", "<img src=\"em_question\">");
        str = str.replace("(音符)", "<img src=\"em_eighthnote\">");
        str = str.replace("(ハート)", "<img src=\"em_heart\">");
        str = str.replace("(失恋)", "<img src=\"em_brokenheart\">");
        str = str.replace("(1ハート)", "<img src=\"em_1heart\">");
        str = str.replace("(3ハート)", "<img src=\"em_3hearts\">");
        str = str.replace("(2ハート)", "<img src=\"em_2hearts\">");
        str = str.replace("(スター)", "<img src=\"em_star\">");
        str = str.replace("(2スター)", "<img src=\"em_2stars\">");
        str = str.replace("(PC)", "<img src=\"em_pc\">");
        str = str.replace("(電話)", "<img src=\"em_phone\">");
        str = str.replace("(携帯)", "<img src=\"em_cellphone\">");
        str = str.replace("(電卓)", "<img src=\"em_calculator\">");
        str = str.replace("(ラブレター)", "<img src=\"em_loveletter\">");
        str = str.replace("(えんぴつ)", "<img src=\"em_pencil\">");
        str = str.replace("(野球)", "<img src=\"em_baseball\">");
        str = str.replace("(ゴルフ)", "<img src=\"em_golfball\">");
        str = str.replace("(テニス)", "<img src=\"em_tennisball\">");
        str = str.replace("(サッカー)", "<img src=\"em_soccerball\">");
        str = str.replace("(ベッド)", "<img src=\"em_bed\">");
        str = str.replace("(電車)", "<img src=\"em_train\">");
        str = str.replace("(車)", "<img src=\"em_car\">");
        str = str.replace("(飛行機)", "<img src=\"em_plane\">");
        str = str.replace("(チャリ)", "<img src=\"em_bicycle\">");
        str = str.replace("(ビル)", "<img src=\"em_building\">");
        str = str.replace("(郵便局)", "<img src=\"em_postoffice\">");
        str = str.replace("(病院)", "<img src=\"em_hospital\">");
        str = str.replace("(学校)", "<img src=\"em_school\">");
        str = str.replace("(銀行)", "<img src=\"em_bank\">");
        str = str.replace("(温泉)", "<img src=\"em_spa\">");
        str = str.replace("(スタンド)", "<img src=\"em_gasstation\">");
        str = str.replace("(うどん)", "<img src=\"em_noodles\">");
        str = str.replace("(バーガー)", "<img src=\"em_hamburger\">");
        str = str.replace("(ケーキ)", "<img src=\"em_cake\">");
        str = str.replace("(チョコケーキ)", "<img src=\"em_chocolatecake\">");
        str = str.replace("(カクテル)", "<img src=\"em_cocktail\">");
        str = str.replace("(ビール)", "<img src=\"em_beer\">");
        str = str.replace("(コーヒー)", "<img src=\"em_coffee\">");
        str = str.replace("(くすり)", "<img src=\"em_medicine\">");
        str = str.replace("(りんご)", "<img src=\"em_apple\">");
        str = str.replace("(ひよこ)", "<img src=\"em_chick\">");
        str = str.replace("(花)", "<img src=\"em_flower\">");
        str = str.replace("(よつば)", "<img src=\"em_fourleafclover\">");
        str = str.replace("(チューリップ)", "<img src=\"em_tulip\">");
        str = str.replace("(バラ)", "<img src=\"em_rose\">");
        // (バラ) above cannot have consumed the start of this token, because "バラ1輪" continues with 1
        // rather than ")", so both rose images survive.
        str = str.replace("(バラ1輪)", "<img src=\"em_rosestalk\">");
        str = str.replace("(波)", "<img src=\"em_wave\">");
        str = str.replace("(たばこ)", "<img src=\"em_cigar\">");
        str = str.replace("(禁煙)", "<img src=\"em_nosmoking\">");
        str = str.replace("(ヒール)", "<img src=\"em_highheels\">");
        str = str.replace("(リップ)", "<img src=\"em_lipstick\">");
        str = str.replace("(リボン)", "<img src=\"em_ribbon\">");
        str = str.replace("(カメラ)", "<img src=\"em_camera\">");
        str = str.replace("(バッグ)", "<img src=\"em_bag\">");
        str = str.replace("(本)", "<img src=\"em_book\">");
        str = str.replace("(TV)", "<img src=\"em_tv\">");
        str = str.replace("(ゲーム)", "<img src=\"em_videogame\">");
        str = str.replace("(映画)", "<img src=\"em_cinema\">");
        str = str.replace("(ヘッドホン)", "<img src=\"em_headphones\">");
        str = str.replace("(時計)", "<img src=\"em_clock\">");
        str = str.replace("(財布)", "<img src=\"em_purse\">");
        str = str.replace("(冠)", "<img src=\"em_crown\">");
        str = str.replace("(リング)", "<img src=\"em_ring\">");
        str = str.replace("(ギフト)", "<img src=\"em_gift\">");
        str = str.replace("(バースデー)", "<img src=\"em_birthday\">");
        str = str.replace("(ぴかっ)", "<img src=\"em_lightbulb\">");

        // Text that holds no token comes back with the same content; a null str throws on the
        // first replace.
        return str;
    }

    /**
     * Same scheme as replaceEmojiLine with English token spellings, mapped to the same em_ names,
     * so each image can be reached from either language. Apart from the shared ASCII tokens,
     * neither method recognizes the other's tokens; running both in sequence works because neither
     * emits parentheses.
     */
    public String replaceEmojiLineEn(String str) {
        // Every pattern here goes through String.replace, which is literal, so tokens with spaces,
        // commas or punctuation, such as (oh no!) and (who, me?), match only when typed exactly,
        // single space included.
        str = str.replace("(love)", "<img src=\"em_love\">");
        str = str.replace("(hahaha)", "<img src=\"em_hahaha\">");
        str = str.replace("(please!)", "<img src=\"em_please\">");
        str = str.replace("(shocked)", "<img src=\"em_shocked\">");
        str = str.replace("(sad)", "<img src=\"em_sad\">");
        str = str.replace("(oh no!)", "<img src=\"em_ohno\">");
        str = str.replace("(super angry)", "<img src=\"em_superangry\">");
        str = str.replace("(hee)", "<img src=\"em_hee\">");
        str = str.replace("(moon grin)", "<img src=\"em_moongrin\">");
        str = str.replace("(oops)", "<img src=\"em_oops\">");
        str = str.replace("(moon wink)", "<img src=\"em_moonwink\">");
        str = str.replace("(content)", "<img src=\"em_content\">");
        str = str.replace("(gasp!)", "<img src=\"em_gasp\">");
        str = str.replace("(blue)", "<img src=\"em_blue\">");
        str = str.replace("(nom nom)", "<img src=\"em_nomnom\">");
        // The dots are literal: only "(ah...)" with three periods matches, unlike the
        // one-character wildcard in the Japanese (やった.) pattern.
        str = str.replace("(ah...)", "<img src=\"em_ah\">");
        str = str.replace("(at last!)", "<img src=\"em_atlast\">");
        // (haha) does not match inside (hahaha), because after haha the longer token continues
        // with h, not ")". The same check keeps (kiss) apart from (kiss me) and (blowkiss), and
        // (cat) apart from (catface).
        str = str.replace("(haha)", "<img src=\"em_haha\">");
        str = str.replace("(sparkling eyes)", "<img src=\"em_sparklingeyes\">");
        str = str.replace("(kiss me)", "<img src=\"em_kissme\">");
        str = str.replace("(tongue out)", "<img src=\"em_tongueout\">");
        str = str.replace("(frozen)", "<img src=\"em_frozen\">");
        str = str.replace("(cony kiss)", "<img src=\"em_conykiss\">");
        str = str.replace("(hmph)", "<img src=\"em_hmph\">");
        str = str.replace("(brr)", "<img src=\"em_brr\">");
        str = str.replace("(half dead)", "<img src=\"em_halfdead\">");
        str = str.replace("(sharp)", "<img src=\"em_sharp\">");
        str = str.replace("(panic)", "<img src=\"em_panic\">");
        str = str.replace("(doze off)", "<img src=\"em_dozeoff\">");
        str = str.replace("(aww)", "<img src=\"em_aww\">");
        str = str.replace("(argh!)", "<img src=\"em_argh\">");
        str = str.replace("(hello)", "<img src=\"em_hello\">");
        str = str.replace("(eh?!)", "<img src=\"em_eh\">");
        str = str.replace("(goodnight)", "<img src=\"em_goodnight\">");
        str = str.replace("(stressed)", "<img src=\"em_stressed\">");
        str = str.replace("(worn out)", "<img src=\"em_wornout\">");
        str = str.replace("(what?!)", "<img src=\"em_what\">");
        str = str.replace("(james wink)", "<img src=\"em_jameswink\">");
        str = str.replace("(attracted)", "<img src=\"em_attracted\">");
        str = str.replace("(who, me?)", "<img src=\"em_whome\">");
        str = str.replace("(happy)", "<img src=\"em_happy\">");
        str = str.replace("(smile)", "<img src=\"em_smile\">");
        str = str.replace("(laugh)", "<img src=\"em_laugh\">");
        str = str.replace("(blush)", "<img src=\"em_blush\">");
        str = str.replace("(wink)", "<img src=\"em_wink\">");
        str = str.replace("(glad)", "<img src=\"em_glad\">");
        str = str.replace("(blowkiss)", "<img src=\"em_blowkiss\">");
        str = str.replace("(kiss)", "<img src=\"em_kiss\">");
        str = str.replace("(baffled)", "<img src=\"em_baffled\">");
        str = str.replace("(relief)", "<img src=\"em_relief\">");
        str = str.replace("(grin)", "<img src=\"em_grin\">");
        str = str.replace("(kidding)", "<img src=\"em_kidding\">");
        str = str.replace("(funny)", "<img src=\"em_funny\">");
        str = str.replace("(unamused)", "<img src=\"em_unamused\">");
        str = str.replace("(smirk)", "<img src=\"em_smirk\">");
        str = str.replace("(bittersmile)", "<img src=\"em_bittersmile\">");
        str = str.replace("(hm)", "<img src=\"em_hm\">");
        str = str.replace("(disappointed)", "<img src=\"em_disappointed\">");
        str = str.replace("(unbearable)", "<img src=\"em_unbearable\">");
        str = str.replace("(coldsweat)", "<img src=\"em_coldsweat\">");
        str = str.replace("(exasperated)", "<img src=\"em_exasperated\">");
        str = str.replace("(anguished)", "<img src=\"em_anguished\">");
        str = str.replace("(tired)", "<img src=\"em_tired\">");
        str = str.replace("(tear)", "<img src=\"em_tear\">");
        str = str.replace("(crying)", "<img src=\"em_crying\">");
        str = str.replace("(tearsofjoy)", "<img src=\"em_tearsofjoy\">");
        str = str.replace("(astonished)", "<img src=\"em_astonished\">");
        str = str.replace("(scream)", "<img src=\"em_scream\">");
        str = str.replace("(pouting)", "<img src=\"em_pouting\">");
        str = str.replace("(angry)", "<img src=\"em_angry\">");
        str = str.replace("(dozing)", "<img src=\"em_dozing\">");
        str = str.replace("(mask)", "<img src=\"em_mask\">");
        str = str.replace("(dazed)", "<img src=\"em_dazed\">");
        str = str.replace("(catface)", "<img src=\"em_catface\">");
        str = str.replace("(yummy)", "<img src=\"em_yummy\">");
        str = str.replace("(pig)", "<img src=\"em_pig\">");
        str = str.replace("(cat)", "<img src=\"em_cat\">");
        str = str.replace("(dog)", "<img src=\"em_dog\">");
        str = str.replace("(ghost)", "<img src=\"em_ghost\">");
        str = str.replace("(halloween)", "<img src=\"em_halloween\">");
        str = str.replace("(imp)", "<img src=\"em_imp\">");
        str = str.replace("(skull)", "<img src=\"em_skull\">");
        str = str.replace("(poop)", "<img src=\"em_poop\">");
        str = str.replace("(fire)", "<img src=\"em_fire\">");
        str = str.replace("(yes)", "<img src=\"em_yes\">");
        str = str.replace("(no)", "<img src=\"em_no\">");
        str = str.replace("(toilet)", "<img src=\"em_toilet\">");
        str = str.replace("(rage)", "<img src=\"em_rage\">");
        str = str.replace("(surprise)", "<img src=\"em_surprise\">");
        str = str.replace("(drop)", "<img src=\"em_drop\">");
        str = str.replace("(dash)", "<img src=\"em_dash\">");
        str = str.replace("(sleepy)", "<img src=\"em_sleepy\">");
        str = str.replace("(lips)", "<img src=\"em_lips\">");
        str = str.replace("(shiny)", "<img src=\"em_shiny\">");
        str = str.replace("(eyes)", "<img src=\"em_eyes\">");
        str = str.replace("(ear)", "<img src=\"em_ear\">");
        str = str.replace("(thunder)", "<img src=\"em_thunder\">");
        // (moon) cannot match inside (moon grin) or (moon wink), since a space follows moon there,
        // so each keeps its own image.
        str = str.replace("(moon)", "<img src=\"em_moon\">");
        str = str.replace("(sun)", "<img src=\"em_sun\">");
        str = str.replace("(rain)", "<img src=\"em_rain\">");
        str = str.replace("(snow)", "<img src=\"em_snow\">");
        str = str.replace("(cloud)", "<img src=\"em_cloud\">");
        str = str.replace("(ok)", "<img src=\"em_ok\">");
        str = str.replace("(boo)", "<img src=\"em_boo\">");
        str = str.replace("(scissors)", "<img src=\"em_scissors\">");
        str = str.replace("(paper)", "<img src=\"em_paper\">");
        str = str.replace("(rock)", "<img src=\"em_rock\">");
        str = str.replace("(clap)", "<img src=\"em_clap\">");
        str = str.replace("(!)", "<img src=\"em_exclamation\">");
        str = str.replace("(!?)", "<img src=\"em_question\">");
        str = str.replace("(eighthnote)", "<img src=\"em_eighthnote\">");
        str = str.replace("(heart)", "<img src=\"em_heart\">");
        str = str.replace("(brokenheart)", "<img src=\"em_brokenheart\">");
        // Spaced forms such as (1 heart) and (2 stars) are separate literals from the unspaced
        // forms of the Japanese table; (heart) still cannot match inside them, since a space, not
        // "(", comes before heart.
        str = str.replace("(1 heart)", "<img src=\"em_1heart\">");
        str = str.replace("(3 hearts)", "<img src=\"em_3hearts\">");
        str = str.replace("(2 hearts)", "<img src=\"em_2hearts\">");
        str = str.replace("(star)", "<img src=\"em_star\">");
        str = str.replace("(2 stars)", "<img src=\"em_2stars\">");
        str = str.replace("(PC)", "<img src=\"em_pc\">");
        str = str.replace("(phone)", "<img src=\"em_phone\">");
        str = str.replace("(cellphone)", "<img src=\"em_cellphone\">");
        str = str.replace("(calculator)", "<img src=\"em_calculator\">");
        str = str.replace("(loveletter)", "<img src=\"em_loveletter\">");
        str = str.replace("(pencil)", "<img src=\"em_pencil\">");
        str = str.replace("(baseball)", "<img src=\"em_baseball\">");
        str = str.replace("(golfball)", "<img src=\"em_golfball\">");
        str = str.replace("(tennisball)", "<img src=\"em_tennisball\">");
        str = str.replace("(soccerball)", "<img src=\"em_soccerball\">");
        str = str.replace("(bed)", "<img src=\"em_bed\">");
        str = str.replace("(train)", "<img src=\"em_train\">");
        str = str.replace("(car)", "<img src=\"em_car\">");
        str = str.replace("(plane)", "<img src=\"em_plane\">");
        str = str.replace("(bicycle)", "<img src=\"em_bicycle\">");
        str = str.replace("(building)", "<img src=\"em_building\">");
        str = str.replace("(postoffice)", "<img src=\"em_postoffice\">");
        str = str.replace("(hospital)", "<img src=\"em_hospital\">");
        str = str.replace("(school)", "<img src=\"em_school\">");
        str = str.replace("(bank)", "<img src=\"em_bank\">");
        str = str.replace("(spa)", "<img src=\"em_spa\">");
        str = str.replace("(gasstation)", "<img src=\"em_gasstation\">");
        str = str.replace("(noodles)", "<img src=\"em_noodles\">");
        str = str.replace("(hamburger)", "<img src=\"em_hamburger\">");
        str = str.replace("(cake)", "<img src=\"em_cake\">");
        // (cake) never matches inside (chocolate cake), because that token has a space, not "(",
        // before cake.
        str = str.replace("(chocolate cake)", "<img src=\"em_chocolatecake\">");
        str = str.replace("(cocktail)", "<img src=\"em_cocktail\">");
        str = str.replace("(beer)", "<img src=\"em_beer\">");
        str = str.replace("(coffee)", "<img src=\"em_coffee\">");
        str = str.replace("(medicine)", "<img src=\"em_medicine\">");
        str = str.replace("(apple)", "<img src=\"em_apple\">");
        str = str.replace("(chick)", "<img src=\"em_chick\">");
        str = str.replace("(flower)", "<img src=\"em_flower\">");
        str = str.replace("(fourleafclover)", "<img src=\"em_fourleafclover\">");
        str = str.replace("(tulip)", "<img src=\"em_tulip\">");
        str = str.replace("(rose)", "<img src=\"em_rose\">");
        // (rose) does not consume the start of (rose stalk), where a space follows rose, so both
        // rose images survive whatever the line order.
        str = str.replace("(rose stalk)", "<img src=\"em_rosestalk\">");
        str = str.replace("(wave)", "<img src=\"em_wave\">");
        str = str.replace("(cigar)", "<img src=\"em_cigar\">");
        str = str.replace("(nosmoking)", "<img src=\"em_nosmoking\">");
        str = str.replace("(highheels)", "<img src=\"em_highheels\">");
        str = str.replace("(lipstick)", "<img src=\"em_lipstick\">");
        str = str.replace("(ribbon)", "<img src=\"em_ribbon\">");
        str = str.replace("(camera)", "<img src=\"em_camera\">");
        str = str.replace("(bag)", "<img src=\"em_bag\">");
        str = str.replace("(book)", "<img src=\"em_book\">");
        str = str.replace("(TV)", "<img src=\"em_tv\">");
        str = str.replace("(videogame)", "<img src=\"em_videogame\">");
        str = str.replace("(cinema)", "<img src=\"em_cinema\">");
        str = str.replace("(headphones)", "<img src=\"em_headphones\">");
        str = str.replace("(clock)", "<img src=\"em_clock\">");
        str = str.replace("(purse)", "<img src=\"em_purse\">");
        str = str.replace("(crown)", "<img src=\"em_crown\">");
        str = str.replace("(ring)", "<img src=\"em_ring\">");
        str = str.replace("(gift)", "<img src=\"em_gift\">");
        str = str.replace("(birthday)", "<img src=\"em_birthday\">");
        str = str.replace("(lightbulb)", "<img src=\"em_lightbulb\">");

        // Returns the rewritten string; unlike the Japanese table, no pattern here is a regular
        // expression.
        return str;
    }

}
