// Stand-in for the OpenVPN engine's VPN profile.
package de.blinkt.openvpn;

public class VpnProfile {

    /** Profile name. */
    public String mName;
    /** User name. */
    public String mUsername;
    /** Password. */
    public String mPassword;
    public String proto;
    public String remoteHost;
    public String remotePort;
}
