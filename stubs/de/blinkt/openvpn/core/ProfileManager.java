// Stand-in for the OpenVPN engine's profile manager: keeps the profiles by name and which one is connected.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {

    private static final ProfileManager instance = new ProfileManager();
    /** The profile the launcher last started, null after a disconnect (tests read what the app handed over). */
    public static volatile VpnProfile connectedProfile;

    private final Map<String, VpnProfile> profiles = new HashMap<>();

    public static ProfileManager getInstance(Context context) {
        return instance;
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.mName, profile);
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        connectedProfile = null;
    }
}
