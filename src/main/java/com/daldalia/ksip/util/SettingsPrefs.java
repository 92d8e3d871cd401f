/*
 * Static wrapper over the app's default SharedPreferences, storing login, line selection,
 * connection automation, protocol and traffic counter settings under fixed keys. Every accessor
 * goes through getPreferences, which opens the store once from the VpnApplication instance and
 * caches it in a static field. Writes use apply, which updates memory at once and writes to disk
 * in the background, so a read right after a set already sees the new value.
 */
package com.daldalia.ksip.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.daldalia.ksip.AppController;
import com.daldalia.ksip.VpnApplication;

public class SettingsPrefs {
    /**
     * Cached store, null until the first getPreferences call and then reused by every accessor for
     * the life of the process.
     */
    private static SharedPreferences preferences;

    /**
     * Traffic counters default to 0, and getter and setter share the downloaded_data key; a caller
     * adding to the count reads and then writes in two separate calls.
     */
    public static long getDownloadedData() {
        return getPreferences().getLong("downloaded_data", 0);
    }

    /**
     * Key names differ from method names (setdisconnectdo, setmanylineloopmode); a getter must use
     * the same key and type, since reading a key with a different type than it was written with
     * throws ClassCastException.
     */
    public static void setDisconnectDo(int value) {
        getPreferences().edit().putInt("setdisconnectdo", value).apply();
    }

    public static void setDownloadedData(long value) {
        getPreferences().edit().putLong("downloaded_data", value).apply();
    }

    public static void setFirstLoginVersion(String value) {
        getPreferences().edit().putString("firstloginversion", value).apply();
    }

    public static void setFirstLogin(boolean value) {
        getPreferences().edit().putBoolean("firstlogin", value).apply();
    }

    public static void setManyLineLoopMode(int value) {
        getPreferences().edit().putInt("setmanylineloopmode", value).apply();
    }

    public static void setUploadedData(long value) {
        getPreferences().edit().putLong("uploaded_data", value).apply();
    }

    public static void setLineUpdateTime(String value) {
        getPreferences().edit().putString("lineupdatetime", value).apply();
    }

    public static void setAgreement(boolean value) {
        getPreferences().edit().putBoolean("setagreement", value).apply();
    }

    /**
     * Defaults to false, so a fresh install reads false until setFirstLogin(true) is called.
     */
    public static boolean isFirstLogin() {
        return getPreferences().getBoolean("firstlogin", false);
    }

    /**
     * Defaults to an empty string, while getLineUpdateTime and the line name getters default to
     * null, so callers check for different unset values.
     */
    public static String getFirstLoginVersion() {
        return getPreferences().getString("firstloginversion", "");
    }

    public static void setManyLineTime(int value) {
        getPreferences().edit().putInt("setmanylinetime", value).apply();
    }

    public static void setSelectLineName(String value) {
        getPreferences().edit().putString("selectlinename", value).apply();
    }

    public static void setAutoConnectLast(boolean value) {
        getPreferences().edit().putBoolean("setautoconnectlast", value).apply();
    }

    public static String getLineUpdateTime() {
        return getPreferences().getString("lineupdatetime", null);
    }

    public static void setOneLineTime(int value) {
        getPreferences().edit().putInt("setonelinetime", value).apply();
    }

    public static void setSelectManyLineName(String value) {
        getPreferences().edit().putString("selectmanylinename", value).apply();
    }

    public static void setAutoLogin(boolean value) {
        getPreferences().edit().putBoolean("setautologin", value).apply();
    }

    /**
     * Synchronized so two threads cannot both see null and open the store twice; using the
     * application instance keeps the store independent of any activity.
     */
    private static synchronized SharedPreferences getPreferences() {
        if (SettingsPrefs.preferences == null) {
            SettingsPrefs.preferences = PreferenceManager.getDefaultSharedPreferences(VpnApplication.getInstance());
        }
        return SettingsPrefs.preferences;
    }

    public static void setProto(int value) {
        getPreferences().edit().putInt("setproto", value).apply();
    }

    public static void setAutoStartApp(boolean value) {
        getPreferences().edit().putBoolean("setautostartapp", value).apply();
    }

    public static String getSelectAreaName() {
        return getPreferences().getString("selectareaname", null);
    }

    public static void setHideMain(boolean value) {
        getPreferences().edit().putBoolean("sethidemain", value).apply();
    }

    public static String getSelectLineName() {
        return getPreferences().getString("selectlinename", null);
    }

    public static void setManyLineAuto(boolean value) {
        getPreferences().edit().putBoolean("setmanylineauto", value).apply();
    }

    public static String getSelectManyLineName() {
        return getPreferences().getString("selectmanylinename", null);
    }

    public static void setOneLineAuto(boolean value) {
        getPreferences().edit().putBoolean("setonelineauto", value).apply();
    }

    public static boolean isAgreement() {
        return getPreferences().getBoolean("setagreement", false);
    }

    public static boolean isAutoConnectLast() {
        return getPreferences().getBoolean("setautoconnectlast", false);
    }

    public static boolean isAutoLogin() {
        return getPreferences().getBoolean("setautologin", false);
    }

    public static boolean isAutoStartApp() {
        return getPreferences().getBoolean("setautostartapp", false);
    }

    /**
     * 0 is both the default and a value setDisconnectDo may write, so unset and an explicit 0 read
     * the same.
     */
    public static int getDisconnectDo() {
        return getPreferences().getInt("setdisconnectdo", 0);
    }

    public static boolean isHideMain() {
        return getPreferences().getBoolean("sethidemain", false);
    }

    public static boolean isManyLineAuto() {
        return getPreferences().getBoolean("setmanylineauto", false);
    }

    public static int getManyLineLoopMode() {
        return getPreferences().getInt("setmanylineloopmode", 0);
    }

    /**
     * When the key is unset, the interval comes from AppController's getRefreshInterval on every
     * read, so the default follows that value instead of being stored.
     */
    public static int getManyLineTime() {
        return getPreferences().getInt("setmanylinetime", AppController.getInstance().getRefreshInterval());
    }

    public static boolean isOneLineAuto() {
        return getPreferences().getBoolean("setonelineauto", false);
    }

    /**
     * Same fallback as getManyLineTime, read on its own under the setonelinetime key.
     */
    public static int getOneLineTime() {
        return getPreferences().getInt("setonelinetime", AppController.getInstance().getRefreshInterval());
    }

    public static int getProto() {
        return getPreferences().getInt("setproto", 0);
    }

    public static long getUploadedData() {
        return getPreferences().getLong("uploaded_data", 0);
    }
}
