/*
 * Robolectric tests of the help screen: REQ_URL picks the page the web view loads and the header
 * text, the options menu swaps item 1 for item 2 while a page loads, Back walks the web history
 * before going to the friends screen, and links of other schemes are handed out as intents.
 */
package jp.selvania.chirami5;

import static jp.selvania.chirami5.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.Locale;

/** The help pages picked by REQ_URL, the reload/stop menu, Back and outside links. */
@RunWith(RobolectricTestRunner.class)
public class FaqDisplayTest {

    private static FaqDisplay open(int req) {
        Intent intent = new Intent(app(), FaqDisplay.class).putExtra("REQ_URL", req);
        return Robolectric.buildActivity(FaqDisplay.class, intent).setup().get();
    }

    @Test
    public void reqUrlPicksThePageAndHeader() {
        // Most pages carry the default locale, lower-cased, as an hl query parameter; the support
        // page carries none.
        String hl = "?hl=" + Locale.getDefault().toString().toLowerCase();
        // Each case is REQ_URL, expected URL and header string; 13 adds the #1 fragment to the
        // information page, and an unknown code such as 99 falls back to the information page.
        Object[][] cases = {
                {10, app().getString(R.string.url_information) + hl, R.string.text_information},
                {11, app().getString(R.string.url_settings) + hl, R.string.text_tutorial},
                {12, app().getString(R.string.url_support), R.string.text_support},
                {13, app().getString(R.string.url_information) + hl + "#1", R.string.text_information},
                {14, app().getString(R.string.url_faqerror) + hl, R.string.text_faqerror},
                {99, app().getString(R.string.url_information) + hl, R.string.text_information}};
        for (Object[] c : cases) {
            FaqDisplay activity = open((Integer) c[0]);
            WebView web = activity.findViewById(R.id.webViewFaq);
            assertEquals(c[1], shadowOf(web).getLastLoadedUrl());
            assertEquals(app().getString((Integer) c[2]),
                    ((TextView) activity.findViewById(R.id.headerCenter)).getText().toString());
        }
    }

    @Test
    public void loadingSwapsReloadForStopAndBackWalksTheHistory() {
        FaqDisplay activity = open(10);
        WebView web = activity.findViewById(R.id.webViewFaq);
        WebViewClient client = shadowOf(web).getWebViewClient();
        RoboMenu menu = new RoboMenu(activity);
        // The menu is created once and prepared again after each page event, as the framework
        // would do.
        activity.onCreateOptionsMenu(menu);

        // While a page loads, item 1 is hidden and item 2 shown along with the progress bar; once
        // it finishes the two swap back.
        client.onPageStarted(web, "http://support.example/app/a.html", null);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(1).isVisible());
        assertTrue(menu.findItem(2).isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressFaq).getVisibility());
        client.onPageFinished(web, "http://support.example/app/a.html");
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(1).isVisible());
        assertFalse(menu.findItem(2).isVisible());

        // With history, Back goes back in the web view and starts nothing; without it, Back opens
        // the friends screen.
        shadowOf(web).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(web).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(FriendActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherSchemesGoToTheAppThatViewsThem() {
        FaqDisplay activity = open(11);
        WebView web = activity.findViewById(R.id.webViewFaq);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An https link stays inside the web view: the client returns false and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://support.example/app/next.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A chirami5 link is claimed by the client and sent out as an intent carrying the URI,
        // which resolves to SchemeReceiveActivity in this app.
        assertTrue(client.shouldOverrideUrlLoading(web, "chirami5://open?line_application"));
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("chirami5://open?line_application"), link.getData());
        assertNotNull(app().getPackageManager().resolveActivity(link, 0));
        assertEquals(SchemeReceiveActivity.class.getName(),
                app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
    }
}
