/*
 * Shows a list of friend rows from the app's content provider, limited to f_status 0 and ordered
 * by f_uptime with the newest first. From the list the user can open a row's log, mark everything
 * read or delete everything. startLoadList runs each load on a worker thread, which hands the
 * cursor to a main-thread Handler; the Handler swaps the list adapter and restores the last scroll
 * position, kept in static fields. Loads are triggered from onCreate, every onResume, a content
 * observer on the message URI, and the delete and mark-read menu actions. Each resume also runs a
 * gate stored in default SharedPreferences: a first-boot dialog, then runtime permission and
 * notification-listener checks. Ads, Google Analytics and Firebase Analytics events, and a
 * back-key close flow that shows a rating dialog once after a stored deadline make up the rest of
 * the screen.
 */
package jp.selvania.chirami5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Locale;

import jp.selvania.chirami5.gcm.CommonUtilities;
import jp.selvania.chirami5.utils.Logger;
import jp.beldetix.apprating.RatingDialog;

public class FriendActivity extends Activity {
    FirebaseAnalytics firebaseAnalytics;
    private Tracker mGaTracker;
    ViewManager vm;
    private ListView mListView;
    /**
     * Both fields are static, so the scroll position outlives this instance and is reapplied when
     * the activity is recreated in the same process. itemTop is the adapter position of the first
     * visible row and positionTop is that row's pixel offset from the top of the list. Both stay 0
     * until a finger first lifts on the list.
     */
    private static int positionTop = 0;
    private static int itemTop = 0;

    /**
     * BootState stays 0 until the first-boot dialog's button is pressed, and while it is 0
     * onResume shows that dialog and skips the permission and listener checks. commit writes
     * synchronously, so the value is stored before the FAQ screen starts.
     */
    private void setBootState(int state) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("BootState", state).commit();
    }

    private int getBootState() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int state = sp.getInt("BootState", 0);
        return state;
    }

    /**
     * Stores whole seconds since the epoch as an int: the millisecond clock is divided by 1000 and
     * the remainder dropped, so 1,234,567 ms becomes 1,234 s.
     */
    private void setFirstBootTime(int time) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("FirstBootTime", time).commit();
    }

    /**
     * Returns 0 if no time was ever stored, that is, before the first-boot dialog has been
     * acknowledged.
     */
    private int getFirstBootTime() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int state = sp.getInt("FirstBootTime", 0);
        return state;
    }

    /**
     * Builds the first-run dialog that keys and outside touches cannot close. Its only exit is the
     * positive button, which records the boot state and time and then opens the FAQ screen.
     */
    private void dialogFirstBoot() {
        // デフォルト言語
        String dialog_firstboot_message = getResources().getString(R.string.dialog_firstboot_message);
        String dialog_firstboot_positivebutton = getResources().getString(R.string.dialog_firstboot_positivebutton);

        // Spanish
        String lang = getResources().getConfiguration().locale.getLanguage().toLowerCase();
        // Only the lower-cased language part of the locale is compared, so every Spanish region,
        // such as es_ES or es_MX, gets the _es strings and every other language keeps the
        // defaults.
        if(lang.equals("es")) {
            dialog_firstboot_message = getResources().getString(R.string.dialog_firstboot_message_es);
            dialog_firstboot_positivebutton = getResources().getString(R.string.dialog_firstboot_positivebutton_es);
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(dialog_firstboot_message);
        dialog.setPositiveButton(
            dialog_firstboot_positivebutton,
            new DialogInterface.OnClickListener() {
                // The state is set to 1 before the FAQ activity starts. When the user comes back,
                // onResume finds it non-zero and moves on to the permission checks instead of
                // showing this dialog again.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 初回ダイアログを出したよ。
                    setBootState(1);
                    // 初回ダイアログを出した時刻を記録
                    setFirstBootTime((int)(System.currentTimeMillis()/1000));
                    // FAQ画面に飛ぶ
                    Intent intent = new Intent(getApplicationContext(), FaqDisplay.class);
                    intent.putExtra("REQ_URL", 11);
                    startActivity(intent);
                }
        });
        // Returning true for back and search consumes those keys, and
        // setCanceledOnTouchOutside(false) blocks outside touches, so the positive button is the
        // only way out. Other keys return false and get default handling.
        dialog.setOnKeyListener(
            new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean ret = false;
                    switch(keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_SEARCH:
                        ret = true;
                        break;
                    }
                    return ret;
                }
        });

        AlertDialog alertDialog = dialog.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Asks the user to grant notification access. setCancelable(false) blocks both back and
     * outside touches, so the button is the only exit.
     */
    private void dialogNotificationListenerSettings() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.dialog_notificationlistener_title);
        dialog.setMessage(R.string.dialog_notificationlistener_message);
        dialog.setPositiveButton(
            R.string.dialog_notificationlistener_positivebutton,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    // If no activity on the device handles the notification-listener settings
                    // action, the general settings screen opens instead.
                    try {
                        startActivity(intent);
                    } catch(ActivityNotFoundException e) {
                        Intent intent2 = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(intent2);
                    }
                }
        });

        AlertDialog alertDialog = dialog.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * After confirmation, clears the message URI, then the log table, then the friend table, and
     * only then reloads the now empty list and refreshes the widget. The negative button only
     * dismisses the dialog.
     */
    private void dialogAllDelete() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.dialog_alldelete_message);
        dialog.setPositiveButton(
            R.string.dialog_alldelete_positivebutton,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getContentResolver().delete(MyContentProvider.LINEMESSAGE_CONTENT_URI, null, null);
                    getContentResolver().delete(Uri.parse("content://jp.selvania.chirami5/t_linemessage/t_log"), null, null);
                    getContentResolver().delete(Uri.parse("content://jp.selvania.chirami5/t_linemessage/t_friend"), null, null);
                    // listを再読込する
                    startLoadList();
                    // ウィジェットも更新する
                    MyWidgetProvider.refreshWidgetList(getApplicationContext());
                }
        });
        dialog.setNegativeButton(
            R.string.dialog_alldelete_negativebutton,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
        });
        dialog.show();
    }

    /**
     * Non-null while a LoadListProc thread is running. startLoadList checks it so only one load
     * runs at a time, and the worker clears it in its finally block.
     */
    private Thread mThread;
    /**
     * The Handler is created while the activity is constructed on the main thread, so onChange
     * runs there. The observer is registered in onCreate for the message URI and its descendants
     * and unregistered in onDestroy, so any change notified under that URI triggers a reload.
     */
    private ContentObserver contentObserver = new ContentObserver(
            new Handler()) {
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            startLoadList();
        }
    };
    private AsyncTask<Void, Void, Void> mRegisterTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FCM登録
        String regid = FirebaseInstanceId.getInstance().getToken();
        final String regidOLD = CommonUtilities.getRegistrationId(getApplicationContext());
        Logger.v("test", "REGID : " + regid + " : " + regidOLD);
        if (regid != null && ! regid.equals(regidOLD)) {
            Logger.v("test", "FCM登録開始 : " + regid + " : " + regidOLD);
            Intent intent = new Intent(getApplicationContext(), MyIntentService.class);
            startService(intent);
        }

        // Create the Tracker instance.
        mGaTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
        firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

        vm = new ViewManager(this.getApplicationContext());
        setContentView(R.layout.activity_friend);
        mListView = (ListView)findViewById(R.id.listView1);
        mListView.setEmptyView(findViewById(R.id.empty));
        webViewAd = (WebView)findViewById(R.id.webViewAd);
        adView = (AdView)findViewById(R.id.adView);

        // onResume, onPause and onDestroy must use the same SDK 10 boundary. At 10 and below the
        // WebView carries the ad and adView is hidden and never loaded. Above 10 only adView gets
        // an ad request.
        if(Build.VERSION.SDK_INT <= 10) {
            // AdViewは隠してWebViewの広告を出す
            webViewAd.setVisibility(View.VISIBLE);
            adView.setVisibility(View.GONE);
            WebSettings settings = webViewAd.getSettings();
            settings.setJavaScriptEnabled(true);
            webViewAd.setVerticalScrollBarEnabled(false);
        } else {
            this.adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        // 次のレビュー期限を設定する
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Sets the rating-dialog deadline once. A stored 0 means it was never set, so the first
        // launch stores now plus 3 days (1000*60*60*24*3 = 259,200,000 ms). Later launches keep
        // the existing value, including -1, which dialogClose writes after showing the dialog.
        if (sp.getLong("pref-key-next-show-faq", 0) == 0) {
            long nextTime = System.currentTimeMillis() + (1000L * 60L * 60L * 24L * 3L);
            sp.edit().putLong("pref-key-next-show-faq", nextTime).commit();
        }

        // list読み込みを開始する
        startLoadList();

        // The first load starts before the observer is registered. A reload triggered by the
        // observer while that load is still running is dropped by the guard in startLoadList.
        getContentResolver().registerContentObserver(MyContentProvider.LINEMESSAGE_CONTENT_URI, true, contentObserver);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(Build.VERSION.SDK_INT <= 10) {
            // Each resume restarts the WebView timers paused in onPause and reloads the ad page
            // with the device language appended; a Japanese locale, for example, gives the query
            // "?hl=ja".
            webViewAd.resumeTimers();

            String lang = getResources().getConfiguration().locale.getLanguage().toLowerCase();
            String lang_params = "?hl=" + lang;
            webViewAd.loadUrl (getResources().getString(R.string.url_ad) + lang_params);
        } else {
            // アタッチしている広告に対して、広告を再開する
            adView.resume();
        }

        // 初回起動かどうかを確認する
        if(getBootState() == 0) {
            // まだだ。ダイアログを出す
            dialogFirstBoot();
        } else {
            // 初回起動済み。パミッションもチェックする
            if (Build.VERSION.SDK_INT >= 23) {
                // On API 23 and above, each runtime permission that is not granted is collected
                // here. If storage or accounts is missing, the user is sent to
                // CheckPermissionActivity and this activity finishes. The early return skips the
                // listener check, the arrival hint and the list reload below.
                ArrayList<String> check = new ArrayList<String>();
                // ストレージのパミッションが許可されているか
                if(PermissionChecker.checkSelfPermission(FriendActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                    // 許可されていない
                    check.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                // アカウントのパミッションが許可されているか
                if(PermissionChecker.checkSelfPermission(FriendActivity.this, android.Manifest.permission.GET_ACCOUNTS) !=
                    PackageManager.PERMISSION_GRANTED) {
                    // 許可されていない
                    check.add(android.Manifest.permission.GET_ACCOUNTS);
                }

                // 許可されていないパミッションがあれば
                if(! check.isEmpty()) {
                    // パミッションがないよ画面に飛ばす
                    Intent check_activity = new Intent(FriendActivity.this, CheckPermissionActivity.class);
                    startActivity(check_activity);
                    finish();
                    return;
                }
            }

            String language = Locale.getDefault().toString().toLowerCase();

            // 通知リスナーの権限があるかチェックする
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // vm.isEnabledNotificationListeners decides whether the settings dialog appears,
                // so the dialog returns on every resume until access is granted.
                boolean isEnabled = vm.isEnabledNotificationListeners();
                if(! isEnabled) {
                    dialogNotificationListenerSettings();
                }
            } else {
                // Below Lollipop no listener check is made. Instead a fixed "ERROR" dialog appears
                // that back, search and outside touches cannot close, and its OK button only moves
                // the task to the background.
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage("ERROR");
                dialog.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            moveTaskToBack(true);
                        }
                });
                dialog.setOnKeyListener(
                    new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            boolean ret = false;
                            switch(keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                            case KeyEvent.KEYCODE_SEARCH:
                                ret = true;
                                break;
                            }
                            return ret;
                        }
                });
                AlertDialog alertDialog = dialog.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        }

        // 以下は FriendActivity固有の処理。
        LinearLayout linearLayoutArrival = (LinearLayout)findViewById(R.id.linearLayoutArrival);
        // ArrivalState defaults to 1, so the arrival hint stays hidden unless some other value has
        // been stored.
        if (getArrivalState() == 1) {
            linearLayoutArrival.setVisibility(View.GONE);
        } else {
            // 「到着者を見る」をヒントとして出す
            linearLayoutArrival.setVisibility(View.VISIBLE);
        }

        // Reloading on every resume picks up changes made while another screen was in front. On a
        // fresh start this call follows the onCreate load and is dropped if that load is still
        // running.
        startLoadList();
    }

    @Override
    public void onPause() {
        // Mirrors the onResume branch: it pauses the WebView timers on SDK 10 and below, or the
        // AdView above that.
        if(Build.VERSION.SDK_INT <= 10) {
            webViewAd.pauseTimers();
        } else {
            // アタッチしている広告に対して、広告を一時停止する。
            adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onStart() {
        // Sends a screen-view hit to Google Analytics every time the activity becomes visible, not
        // only when it is created.
        super.onStart();
        // アプリの view をレポート。
        mGaTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // アタッチしている広告に対して、リソースを破棄する
        if(Build.VERSION.SDK_INT > 10) {
            // adView is only loaded above SDK 10, so it is only destroyed there. The observer is
            // unregistered before super.onDestroy so that a later change notification cannot start
            // a reload for this destroyed activity.
            adView.destroy();
        }
        getContentResolver().unregisterContentObserver(contentObserver);

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);
        // Each icon is tinted light grey with SRC_IN, which keeps the drawable's shape and alpha
        // but replaces its colours. All items use order Menu.NONE, so they appear in insertion
        // order (settings, FAQ, share, all read, close, delete) even though their ids are 4, 5, 6,
        // 1, 2, 3.
        Drawable ic_menu_settings = getResources().getDrawable(R.drawable.ic_menu_settings);
        ic_menu_settings.setColorFilter(0xFFC0C0C0, PorterDuff.Mode.SRC_IN);
        MenuItem mi4 = menu.add(Menu.NONE, 4, Menu.NONE, R.string.menu_settings).setIcon(ic_menu_settings);

        Drawable ic_menu_faqerror = getResources().getDrawable(R.drawable.ic_menu_faqerror);
        ic_menu_faqerror.setColorFilter(0xFFC0C0C0, PorterDuff.Mode.SRC_IN);
        MenuItem mi5 = menu.add(Menu.NONE, 5, Menu.NONE, R.string.menu_faqerror).setIcon(ic_menu_faqerror);

        Drawable ic_menu_share = getResources().getDrawable(R.drawable.ic_menu_share);
        ic_menu_share.setColorFilter(0xFFC0C0C0, PorterDuff.Mode.SRC_IN);
        MenuItem mi6 = menu.add(Menu.NONE, 6, Menu.NONE, R.string.menu_share).setIcon(ic_menu_share);

        Drawable ic_check = getResources().getDrawable(R.drawable.ic_check);
        ic_check.setColorFilter(0xFFC0C0C0, PorterDuff.Mode.SRC_IN);
        MenuItem mi1 = menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_allread).setIcon(ic_check);

        Drawable ic_power = getResources().getDrawable(R.drawable.ic_power);
        ic_power.setColorFilter(0xFFC0C0C0, PorterDuff.Mode.SRC_IN);
        MenuItem mi2 = menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_close).setIcon(ic_power);

        Drawable ic_trash = getResources().getDrawable(R.drawable.ic_trash);
        ic_trash.setColorFilter(0xFFC0C0C0, PorterDuff.Mode.SRC_IN);
        MenuItem mi3 = menu.add(Menu.NONE, 3, Menu.NONE, R.string.menu_alldelete).setIcon(ic_trash);

        // Each listener returns true to mark the click handled, so onOptionsItemSelected is never
        // consulted for these items.
        mi4.setOnMenuItemClickListener(
            new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
                    startActivity(intent);

                    // AnalyticSend
                    sendAnalyticsEvent("Click", "menu_settings", "clicked", null);

                    return true;
                }
            }
        );
        mi5.setOnMenuItemClickListener(
            new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Intent intent = new Intent(getApplicationContext(), FaqDisplay.class);
                    intent.putExtra("REQ_URL", 14);
                    startActivity(intent);

                    // AnalyticSend
                    sendAnalyticsEvent("Click", "menu_faqerror", "clicked", null);

                    return true;
                }
            }
        );

        mi6.setOnMenuItemClickListener(
            new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The shared text is the app name followed, on the next line, by a store page
                    // URL built from the chirami_package string resource.
                    String sendtext = getResources().getString(R.string.app_name_all) + "\n" + "https://play.google.com/store/apps/details?id=" + getResources().getString(R.string.chirami_package);
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_TEXT, sendtext);
                    try {
                        startActivity(send);
                    } catch(ActivityNotFoundException e) {
                        // If no app can handle ACTION_SEND, nothing is shown, but the share click
                        // is still reported to analytics.
                        ;
                    }

                    // AnalyticSend
                    sendAnalyticsEvent("Click", "menu_share", "clicked", null);

                    return true;
                }
            }
        );

        mi1.setOnMenuItemClickListener(
            new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // With a null selection the update applies to every friend row, stamping
                    // f_accesstime with the current time in milliseconds.
                    ContentValues values = new ContentValues();
                    values.put("f_accesstime", System.currentTimeMillis());
                    getContentResolver().update(Uri.parse("content://jp.selvania.chirami5/t_linemessage/t_friend"), values, null, null);
                    startLoadList();
                    // The by-friend widget shows the same unread marks.
                    MyWidgetProvider.refreshWidgetList(getApplicationContext());
                    Toast.makeText(getApplicationContext(), R.string.toast_allread_message, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
        );

        mi2.setOnMenuItemClickListener(
            new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    dialogClose();
                    return true;
                }
            }
        );

        mi3.setOnMenuItemClickListener(
            new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    dialogAllDelete();
                    return true;
                }
            }
        );

        return ret;
    }

    /**
     * Message code sent by LoadListProc; obj holds either the cursor or null.
     */
    private static final int EVT_SET_CURSOR = 1;

    /**
     * Runs off the main thread and never touches views: it queries friend rows and passes the
     * result to mHandler. A cursor that has rows is handed over still open, and the adapter then
     * owns it. An empty cursor is closed here and null is sent instead, which yields an adapter
     * with no data so the list's empty view shows. An exception ends the load without sending any
     * message and leaves the current adapter in place.
     */
    private class LoadListProc implements Runnable {
        @Override
        public void run() {
            try {
                String selection = "f_status = ?";
                String[] selectionArgs = {"0"};
                String sortOrder = "f_uptime desc";

                Cursor cursor = getContentResolver().query( // 実行！
                        Uri.parse("content://jp.selvania.chirami5/t_linemessage/t_friend"),
                        null, selection, selectionArgs, sortOrder);
                if (cursor != null && cursor.moveToFirst()) {
                    mHandler.sendMessage(mHandler.obtainMessage(EVT_SET_CURSOR,
                            cursor));
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    mHandler
                            .sendMessage(mHandler.obtainMessage(EVT_SET_CURSOR,
                                    null));
                }
            } catch (Exception e) {

            } finally {
                // mThread is cleared whether or not the query succeeded, so a failed load does not
                // block later startLoadList calls.
                mThread = null;
            }
        }
    }

    /**
     * A call made while a load is running is dropped, not queued, so a change that lands mid-load
     * appears only after the next trigger.
     */
    private void startLoadList() {
        if (mThread == null) {
            mThread = new Thread(new LoadListProc());
            mThread.start();
        }
    }

    /**
     * Built during construction on the main thread, so messages from the worker are handled on the
     * main looper, where mListView may be touched.
     */
    private Handler mHandler = new Handler(new HandlerCallback(this));

    /**
     * Holds the activity through a SoftReference and ignores messages once that reference has been
     * cleared.
     */
    private class HandlerCallback implements Handler.Callback {
        private SoftReference<FriendActivity> mRef;

        public HandlerCallback(FriendActivity activity1) {
            mRef = new SoftReference<FriendActivity>(activity1);
        }

        @Override
        public boolean handleMessage(Message msg) {
            final FriendActivity ref = mRef.get();
            if (ref == null) {
                return false;
            }
            switch (msg.what) {
            case EVT_SET_CURSOR:
                // アダプターの作成
                Cursor cursor = (Cursor)msg.obj;
                FriendCursorAdapter adapter = new FriendCursorAdapter(ref, cursor);
                // The adapter that is replaced closes its cursor.
                CursorAdapter oldAdapter = (CursorAdapter)ref.mListView.getAdapter();
                ref.mListView.setAdapter(adapter);
                if (oldAdapter != null) {
                    oldAdapter.changeCursor(null);
                }

                // Restores the saved scroll. If item 5 was first visible with its top 30 px above
                // the list, itemTop is 5 and positionTop is -30, and setSelectionFromTop(5, -30)
                // puts it back.
                ref.mListView.setSelectionFromTop(itemTop, positionTop);
                // Reattached on every load. It records the position only when a finger lifts and
                // returns false, so scrolling and clicks behave as usual. Scrolling that continues
                // after the lift, as in a fling, is not recorded.
                ref.mListView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionevent) {
                        switch(motionevent.getAction()) {
                        case MotionEvent.ACTION_UP:
                            // リスト位置を保存する
                            itemTop = ref.mListView.getFirstVisiblePosition();
                            if(ref.mListView.getChildCount() > 0) {
                                View wndTop = ref.mListView.getChildAt(0);
                                positionTop = wndTop.getTop();
                            }
                            break;
                        }
                        return false;
                    }
                });
                ref.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // The app and name passed to LogActivity are read from the clicked row's
                        // text views rather than from the cursor, so they match what
                        // FriendCursorAdapter displayed. The app text is also sent as the
                        // analytics action.
                        TextView tv_app = (TextView)view.findViewById(R.id.textApp);
                        TextView tv_name = (TextView)view.findViewById(R.id.textName);

                        Intent intent = new Intent(getApplicationContext(), LogActivity.class);
                        intent.putExtra("app", tv_app.getText().toString());
                        intent.putExtra("name", tv_name.getText().toString());
                        startActivity(intent);

                        // AnalyticSend
                        sendAnalyticsEvent("Click", tv_app.getText().toString(), "clicked", null);
                    }
                });
                break;
            }
            return false;
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // CLOSE系
    private int getCloseState() {
        // A CloseState of 0, the default, makes dialogAppKill ask before leaving; any other value
        // leaves at once.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int state = sp.getInt("CloseState", 0);
        return state;
    }

    /**
     * True only once the stored deadline has passed and it is not the -1 marker. With a deadline
     * three days after first launch, a close on day two returns false and a close on day four
     * returns true; dialogClose then stores -1, so it stays false from then on.
     */
    private boolean canShowFaq() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        long nextTime = sp.getLong("pref-key-next-show-faq", 0);
        boolean canShow = (nextTime <= System.currentTimeMillis() && nextTime != -1L);
        Logger.v("test", "canShowFaq : " + canShow);
        return canShow;
    }

    /**
     * Reached from the back key and the close menu item. When the rating dialog is shown, this
     * method does not call dialogAppKill.
     */
    private void dialogClose() {
        // レビュー期限を過ぎていれば、評価ダイアログを一度だけ出す
        if (canShowFaq()) {
            RatingDialog ratingDialog = new RatingDialog(this);
            ratingDialog.setMarketUrl("http://support.example/app/rd.php");
            ratingDialog.setSupportSiteUrl("http://support.example/app/");
            ratingDialog.showRatingDialog();

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            long nextTime = -1L;
            // -1 is written right after the rating dialog is shown, so it appears at most once
            // however it is answered.
            sp.edit().putLong("pref-key-next-show-faq", nextTime).commit();
        } else {
            dialogAppKill();
        }
    }

    /**
     * moveTaskToBack(true) sends the whole task to the background without finishing the activity,
     * so the list and its state are kept for the user's return.
     */
    public void dialogAppKill() {
        if (getCloseState() == 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(R.string.dialog_appkill_message);
            dialog.setPositiveButton(R.string.dialog_appkill_positivebutton,
                                     new DialogInterface.OnClickListener() {
                                     @Override
                    public void onClick(DialogInterface dialog, int which) {
                        moveTaskToBack(true);
                    }
            });
            dialog.setNegativeButton(R.string.dialog_appkill_negativebutton,
                                     new DialogInterface.OnClickListener() {
                                     @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
            });
            dialog.show();
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Back always goes to dialogClose and is reported as handled. Other keys return false without
     * calling the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            dialogClose();
            ret = true;
            break;
        }
        return ret;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // 受信済み系
    private int getArrivalState() {
        // The default of 1 hides the arrival hint in onResume.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int state = sp.getInt("ArrivalState", 1);
        return state;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // 広告系
    private AdRequest adRequest;
    /**
     * adView is looked up in onCreate on every SDK level but is loaded, resumed, paused and
     * destroyed only above SDK 10; adRequest is built only on that branch.
     */
    private AdView adView;

    /**
     * Serves as the ad surface only on SDK 10 and below, with JavaScript enabled.
     */
    private WebView webViewAd;

    // ///////////////////////////////////////////////////////////////////////////
    // ボタンを押した時の処理
    public void clickBack(View v) {
        // Finishes directly, skipping the rating and close dialogs that the back key goes through.
        finish();
    }

    public void clickArrival(View v) {
        Intent intent = new Intent(getApplicationContext(), ArrivalActivity.class);
        startActivity(intent);

        // AnalyticSend
        sendAnalyticsEvent("Click", "arrival", "clicked", null);
    }

    public void clickSettings(View v) {
        // xlarge の場合は large として扱ってからメニューを開く
        boolean isLarge = false;
        // Screen size values are 1 small, 2 normal, 3 large and 4 xlarge, and only xlarge has the
        // bit worth 4 set, so this test matches xlarge alone. The rewrite below clears that bit
        // and ORs in 3, taking size 4 to 0 and then to 3 (large), before the options menu is
        // opened.
        if(Build.VERSION.SDK_INT >= 11) {
            // Check screenLayout to see if bit for xlarge is set
            isLarge = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0;
        }
        if(isLarge) {
            Configuration config = getResources().getConfiguration();
            config.screenLayout &= ~Configuration.SCREENLAYOUT_SIZE_XLARGE;
            config.screenLayout |= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
        openOptionsMenu();

        // AnalyticSend
        sendAnalyticsEvent("Click", "setting", "clicked", null);
    }

    public void clickInfo(View v) {
        // FAQ画面に飛ぶ
        Intent intent = new Intent(getApplicationContext(), FaqDisplay.class);
        // Opens the same FAQ screen as the first-boot dialog and the FAQ menu item, each with its
        // own REQ_URL value.
        intent.putExtra("REQ_URL", 10);
        startActivity(intent);

        // AnalyticSend
        sendAnalyticsEvent("Click", "information", "clicked", null);
    }

    // +----------------------------------------------------------------------------
    // | AnalyticsTracker
    // +----------------------------------------------------------------------------
    public void sendAnalyticsEvent(String category, String action, String label, Long value) {
        // Logs the event, then sends it to each analytics back end that was created. Google
        // Analytics gets category, action and label. Firebase gets a VIEW_ITEM event with the
        // category as ITEM_CATEGORY, the action as ITEM_NAME and the label as ITEM_ID. The value
        // is attached only when it is non-null, as a double for Firebase; every call in this class
        // passes null.
        Logger.v("test", "analytics:" + category + ":" + action + ":" + label + ":" + (value == null ? "null" : value));

        // GAに送信
        if(mGaTracker != null) {
            HitBuilders.EventBuilder bilder = new HitBuilders.EventBuilder();
            bilder.setCategory(category);
            bilder.setAction(action);
            bilder.setLabel(label);
            if(value != null) {
                bilder.setValue(value);
            }
            mGaTracker.send(bilder.build());
        }

        // FirebaseAnalyticsに送信
        if(firebaseAnalytics != null) {
            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
            b.putString(FirebaseAnalytics.Param.ITEM_NAME, action);
            b.putString(FirebaseAnalytics.Param.ITEM_ID, label);
            if(value != null) {
                b.putDouble(FirebaseAnalytics.Param.VALUE, (double)value);
            }
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, b);
        }
    }
}
