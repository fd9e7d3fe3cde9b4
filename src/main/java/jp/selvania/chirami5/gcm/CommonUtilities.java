/*
 * Holds fixed push settings and keeps the messaging registration token in default
 * SharedPreferences under one key. storeRegistrationId writes the token and getRegistrationId
 * reads it back, returning "" when none is stored.
 */
package jp.selvania.chirami5.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.selvania.chirami5.utils.Logger;

/**
 * Helper class for the FCM registration ID.
 */
public final class CommonUtilities {

    /**
     * Base URL of the server.
     */
    public static final String SERVER_URL = "http://push.example/gcm";

    /**
     * Google API project id registered to use GCM.
     */
    public static final String SENDER_ID = "YOUR_SENDER_ID";
    
	/**
	 * Key shared by the getter and the setter; changing it makes a token already stored
	 * unreachable.
	 */
	public static final String PREF_FCM_REGID = "pref-fcm-regid";


    /**
     * 
     * 設定ファイルからREGISTRATION_IDを取り出す
     */
    public static String getRegistrationId(Context c) {
        // 設定ファイルを取得
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        // A missing key yields the default "", which the check below logs; callers test for "" to
        // know no token is saved.
        String regID = mPrefs.getString(PREF_FCM_REGID, "");
        if (regID.isEmpty()) {
        	Logger.v("test", "RegistrationID not found.");
            regID = "";
        }
        return regID;
    }

    /**
     * 
     * 設定ファイルにREGISTRATION_IDを保存
     */
    public static void storeRegistrationId(Context c, String regId) {
        // 設定ファイルを取得
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        // 設定ファイルを編集するためのエディタ
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(PREF_FCM_REGID, regId);
        // commit writes synchronously, so a getRegistrationId call right after sees the new token.
        editor.commit();
    }
}
