// Stand-in for the OpenVPN engine's status: keeps the connection level and the last state, and reports each change
// with the de.blinkt.openvpn.VPN_STATUS broadcast (extras "status" = level name, "detailstatus" = state).
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class VpnStatus {

    /** Connection level. */
    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_NOTCONNECTED,
        LEVEL_START,
        LEVEL_NONETWORK,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_WAITING_FOR_USER_INPUT
    }

    private static volatile Context context;
    private static volatile ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static volatile String lastState = "NOPROCESS";
    private static volatile String lastMessage = "";
    private static volatile int lastResId;

    static void attach(Context appContext) {
        context = appContext.getApplicationContext();
    }

    /** Whether a VPN session is active: any level but LEVEL_NOTCONNECTED (connecting, waiting or connected). */
    public static boolean isVPNActive() {
        return level != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    /** The last state and its message, comma-separated, e.g. "CONNECTED,10.8.0.6,203.0.113.5,1194". */
    public static String getLastCleanLogMessage(Context context) {
        String message = lastMessage.isEmpty() && lastResId != 0 ? context.getString(lastResId) : lastMessage;
        return lastState + "," + message;
    }

    public static synchronized void updateStateString(String state, String message, int resId, ConnectionStatus newLevel) {
        level = newLevel;
        lastState = state;
        lastMessage = message;
        lastResId = resId;
        Context target = context;
        if (target != null) {
            Intent intent = new Intent("de.blinkt.openvpn.VPN_STATUS").setPackage(target.getPackageName());
            intent.putExtra("status", newLevel.name());
            intent.putExtra("detailstatus", state);
            target.sendBroadcast(intent);
        }
    }

    public static void logError(int resId) {
        Context target = context;
        Log.e("OpenVPN", target != null ? target.getString(resId) : "error, resource " + resId);
    }
}
