// Stand-in for the OpenVPN engine's service: bound locally, it hands out itself (binder e_2) and a management
// handle whose a(boolean) stops the VPN.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class OpenVPNService extends Service {

    private final IBinder binder = new e_2();
    private final Management management = new Management();

    /** Local binder. */
    public class e_2 extends Binder {
        public OpenVPNService a() {
            return OpenVPNService.this;
        }
    }

    /** Management handle. */
    public static class Management {
        public void a(boolean replaceConnection) {
            m.stop();
        }
    }

    public Management b() {
        return management;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
