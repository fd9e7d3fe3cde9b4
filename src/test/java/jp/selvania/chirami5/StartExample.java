/*
 * Runs the app's launch path once under Robolectric so its output can be read, without asserting
 * anything. It starts a local PushServer, builds FriendActivity from the package's launch intent,
 * gives background work time to finish, and prints the header, each laid-out list row and any
 * dialog that is showing. It then runs the registration service that the screen started and prints
 * the tokens the server received. The server is stopped in finally even when a step throws.
 */
package jp.selvania.chirami5;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.selvania.chirami5.gcm.ServerUtilities;
import pushserver.PushServer;

/**
 * The README's start command: launches the manifest's launcher activity under Robolectric, with
 * the push-server stand-in on 127.0.0.1, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        PushServer server = new PushServer();
        // Set before the activity is created, so any registration goes to this server.
        System.setProperty(ServerUtilities.PROP_SERVER_URL, server.getUrl());
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("jp.selvania.chirami5");
            FriendActivity activity = Robolectric.buildActivity(FriendActivity.class, launch).setup().get();
            // Gives worker threads time to post their results before the main looper is drained.
            Thread.sleep(500);
            shadowOf(android.os.Looper.getMainLooper()).idle();

            System.out.println("== " + ((TextView) activity.findViewById(R.id.headerCenter)).getText());
            ListView list = activity.findViewById(R.id.listView1);
            // Only rows the ListView has laid out as children are printed, not every adapter item.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView app = list.getChildAt(i).findViewById(R.id.textApp);
                TextView name = list.getChildAt(i).findViewById(R.id.textName);
                TextView comment = list.getChildAt(i).findViewById(R.id.textComment);
                System.out.println("[" + app.getText() + "] " + name.getText() + ": " + comment.getText());
            }
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            }

            // The host runs the registration service that the friends screen started.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Null means the screen started no service, as happens when a registration id is
            // already stored.
            if (started != null) {
                Robolectric.buildIntentService(MyIntentService.class, started).get().onHandleIntent(started);
                System.out.println("push server registered: " + server.getTokens());
            }
        } finally {
            // Runs even if a view lookup throws, so the server does not outlive the test.
            server.stop();
        }
    }
}
