// Stand-in for the OpenVPN engine's profile manager: keeps the profiles by name and which one is connected.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import d.a.a.a_2;

public class k {

    private static final k instance = new k();
    /** The profile the launcher last started, null after a disconnect (tests read what the app handed over). */
    public static volatile a_2 connectedProfile;

    private final Map<String, a_2> profiles = new HashMap<>();

    public static k c(Context context) {
        return instance;
    }

    public synchronized void a(a_2 profile) {
        profiles.put(profile.d, profile);
    }

    public static void f(Context context) {
        connectedProfile = null;
    }
}
