/*
 * Checks the lookup tables and text helpers without any activity. The language tables of
 * RegexPatternText and RegexPatternText2 must share keys and compile. ViewManager must map apps to
 * packages and icons, escape HTML, turn line breaks into tags and replace emoji keywords.
 * ImageGetterImpl must turn each em_ drawable name into a sized drawable. The last test checks how
 * ViewManager reads the enabled-listener setting.
 */
package jp.selvania.chirami5;

import static jp.selvania.chirami5.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.regex.Pattern;

/** The pattern tables, ViewManager's maps and text helpers, and ImageGetterImpl. */
@RunWith(RobolectricTestRunner.class)
public class PatternsAndTextTest {

    /**
     * Built with the application context. JUnit makes a new test instance, and so a new
     * ViewManager, for each test method.
     */
    private final ViewManager vm = new ViewManager(app());

    @Test
    public void everyLanguageTableHasTheSameCompilingKeys() {
        // en_us is the reference key set. Each of the 12 other languages must have exactly the
        // same keys.
        Map<String, String> en = new RegexPatternText().getRegexPatternText("en_us");
        String[] langs = {"ja_jp", "zh_tw", "zh_cn", "ko_kr", "ru_ru", "fr_fr", "es_es", "pt_br", "pt_pt",
                "de_de", "it_it", "th_th"};
        for (String lang : langs) {
            Map<String, String> table = new RegexPatternText().getRegexPatternText(lang);
            assertEquals(lang, en.keySet(), table.keySet());
            for (String key : table.keySet()) {
                // Only keys containing "pattern" are compiled as regular expressions.
                if (key.contains("pattern")) {
                    Pattern.compile(table.get(key));
                }
            }
        }
        Map<String, String> en2 = new RegexPatternText2().getRegexPatternText2("en_us");
        Map<String, String> ja2 = new RegexPatternText2().getRegexPatternText2("ja_jp");
        assertEquals(en2.keySet(), ja2.keySet());
        // "ja_JP" with an upper-case region gives the en_us table, not the ja_jp one.
        assertEquals(en2, new RegexPatternText2().getRegexPatternText2("ja_JP"));
        for (Map<String, String> table : new Map[] {en2, ja2}) {
            for (String key : table.keySet()) {
                Pattern.compile(table.get(key));
            }
        }
        // The third Viber call pattern accepts 12:59 but not 12:60.
        assertTrue(Pattern.matches(ja2.get("viber_call_pattern_3"), "通話中 (12:59)"));
        assertFalse(Pattern.matches(ja2.get("viber_call_pattern_3"), "通話中 (12:60)"));
    }

    @Test
    public void appPackageAndIconMaps() {
        String[][] apps = {{"LINE", "jp.naver.line.android"}, {"comm", "com.dena.comm"},
                {"KakaoTalk", "com.kakao.talk"}, {"WhatsApp", "com.whatsapp"}, {"Viber", "com.viber.voip"},
                {"Facebook", "com.facebook.katana"}, {"Messenger", "com.facebook.orca"},
                {"Skype", "com.skype.raider"}, {"Twitter", "com.twitter.android"}, {"Chirami", "jp.selvania.chirami5"}};
        for (String[] a : apps) {
            assertEquals(a[1], vm.getPkgByApp(a[0]));
            assertEquals(a[0], vm.getAppByPkg(a[1]));
            // Adding ".beta" to a package name still maps it to the same app.
            assertEquals(a[0], vm.getAppByPkg(a[1] + ".beta"));
            assertTrue(vm.getIconByApp(a[0]) != 0);
        }
        assertEquals(R.drawable.ic_app_skype, vm.getIconByApp("Skype"));
        // Unknown packages and names give "" and icon 0. "line" fails, so app names are matched
        // with case.
        assertEquals("", vm.getAppByPkg("org.example"));
        assertEquals("", vm.getPkgByApp("line"));
        assertEquals(0, vm.getIconByApp("Nothing"));
    }

    @Test
    public void escapingLineBreaksAndEmojiKeywords() {
        // <, >, " and & are escaped, including the & of an entity already present, but the single
        // quote is kept.
        assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;lt;'&lt;/a&gt;", vm.htmlspecialchars("<a href=\"x\">&lt;'</a>"));
        // Each \n becomes <br /> and the newline itself is dropped.
        assertEquals("a<br />b<br />", vm.nl2br("a\nb\n"));
        // Both the ASCII and full-width exclamation marks give em_atlast, while "(やった)" stays
        // text. "(OK)" matches here but "(ok)" does not.
        assertEquals("<img src=\"em_atlast\"><img src=\"em_atlast\">(やった)", vm.replaceEmojiLine("(やった!)(やった！)(やった)"));
        assertEquals("<img src=\"em_rose\"><img src=\"em_rosestalk\"><img src=\"em_ok\">(ok)",
                vm.replaceEmojiLine("(バラ)(バラ1輪)(OK)(ok)"));
        // The English version matches "(ok)" but not "(OK)" or "(pc)". "(chocolate cake)" gets its
        // own image instead of the cake one.
        assertEquals("<img src=\"em_chocolatecake\"><img src=\"em_cake\"><img src=\"em_ok\">(OK)(pc)",
                vm.replaceEmojiLineEn("(chocolate cake)(cake)(ok)(OK)(pc)"));
    }

    @Test
    public void emojiNamesTurnIntoDrawablesOfTheApp() throws Exception {
        ImageGetterImpl getter = new ImageGetterImpl(app());
        int count = 0;
        // Reads the em_ drawables by reflection on R.drawable. Each must resolve, with bounds as
        // wide as the intrinsic width, and there must be 175 of them.
        for (Field f : R.drawable.class.getFields()) {
            if (f.getName().startsWith("em_")) {
                Drawable d = getter.getDrawable(f.getName());
                assertNotNull(f.getName(), d);
                assertEquals(d.getIntrinsicWidth(), d.getBounds().width());
                count++;
            }
        }
        assertEquals(175, count);
        assertNull(getter.getDrawable("em_nothing"));
    }

    @Test
    public void listenerAccessIsReadFromTheEnabledList() {
        // The default setting enables no listener.
        assertFalse(vm.isEnabledNotificationListeners());
        // A second entry after the colon whose package part differs only in letter case still
        // counts as enabled.
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                "a/a.B:JP.SELVANIA.CHIRAMI5/jp.selvania.chirami5.MyNotificationListenerService");
        assertTrue(vm.isEnabledNotificationListeners());
    }
}
