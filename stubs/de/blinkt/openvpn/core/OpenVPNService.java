// Stand-in for the OpenVPN engine's service: bound locally, it hands out itself (LocalBinder) and a management
// handle whose stopVPN(boolean) stops the VPN.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class OpenVPNService extends Service {

    private final IBinder binder = new LocalBinder();
    private final Management management = new Management();

    /** Local binder. */
    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    /** Management handle. */
    public static class Management {
        public void stopVPN(boolean replaceConnection) {
            VPNLaunchHelper.stop();
        }
    }

    public Management getManagement() {
        return management;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
