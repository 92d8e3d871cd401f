// Stand-in for the OpenVPN engine's VPN profile.
package d.a.a;

public class a_2 {

    /** Profile name. */
    public String d;
    /** User name. */
    public String C;
    /** Password. */
    public String B;
    public String proto;
    public String remoteHost;
    public String remotePort;
}
