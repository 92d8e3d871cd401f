package com.daldalia.ksip;

import android.app.Application;

/**
 * Base Application of the app: keeps the created application so that code without a Context
 * (SettingsPrefs, NetworkUtil) can reach one through getInstance.
 */
public class VpnApplication extends Application {

    private static VpnApplication instance;

    public static VpnApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
