// Stand-in for the OpenVPN engine's launcher. No tunnel is opened: a launch walks the status through
// LEVEL_START, LEVEL_CONNECTING_NO_SERVER_REPLY_YET and LEVEL_CONNECTED on the main looper, and while connected
// reports the app's traffic (traffic_action broadcast) every second; a stop reports LEVEL_NOTCONNECTED / NOPROCESS.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.format.Formatter;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

public class VPNLaunchHelper {

    private static final String TUNNEL_IP = "10.8.0.6";
    private static Handler handler;
    private static int session;

    public static synchronized void startOpenVpn(final VpnProfile profile, Context context) {
        final Context appContext = context.getApplicationContext();
        final int launch = newSession();
        VpnStatus.attach(appContext);
        ProfileManager.connectedProfile = profile;
        handler = new Handler(Looper.getMainLooper());
        VpnStatus.updateStateString("CONNECTING", "", 0, ConnectionStatus.LEVEL_START);
        handler.postDelayed(() -> step(launch, () ->
                VpnStatus.updateStateString("WAIT", "", 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET)), 300);
        handler.postDelayed(() -> step(launch, () -> {
            VpnStatus.updateStateString("CONNECTED", TUNNEL_IP + "," + profile.remoteHost + "," + profile.remotePort, 0,
                    ConnectionStatus.LEVEL_CONNECTED);
            reportTraffic(launch, appContext, TrafficStats.getUidRxBytes(Process.myUid()),
                    TrafficStats.getUidTxBytes(Process.myUid()));
        }), 1000);
    }

    static synchronized void stop() {
        newSession();
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    private static int newSession() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        return ++session;
    }

    private static synchronized void step(int launch, Runnable action) {
        if (launch == session) {
            action.run();
        }
    }

    private static void reportTraffic(final int launch, final Context context, final long rxStart, final long txStart) {
        long down = Math.max(0, TrafficStats.getUidRxBytes(Process.myUid()) - rxStart);
        long up = Math.max(0, TrafficStats.getUidTxBytes(Process.myUid()) - txStart);
        Intent intent = new Intent("traffic_action").setPackage(context.getPackageName());
        intent.putExtra("download_session", Formatter.formatShortFileSize(context, down));
        intent.putExtra("upload_session", Formatter.formatShortFileSize(context, up));
        intent.putExtra("download_byte", String.valueOf(down));
        intent.putExtra("upload_byte", String.valueOf(up));
        context.sendBroadcast(intent);
        handler.postDelayed(() -> step(launch, () -> reportTraffic(launch, context, rxStart, txStart)), 1000);
    }
}
