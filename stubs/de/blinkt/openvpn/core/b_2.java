// Stand-in for the OpenVPN engine's config parser: reads the "proto" and "remote <host> [port]" lines into a profile.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class b_2 {

    /** Parse error. */
    public static class a_2 extends Exception {
        public a_2(String message) {
            super(message);
        }
    }

    private String proto = "udp";
    private String host;
    private String port = "1194";

    public void a(Reader reader) throws IOException, a_2 {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("proto") && words.length > 1) {
                proto = words[1];
            } else if (words[0].equals("remote")) {
                if (words.length < 2) {
                    throw new a_2("remote without a host");
                }
                host = words[1];
                if (words.length > 2) {
                    port = words[2];
                }
            }
        }
    }

    public d.a.a.a_2 a() throws a_2 {
        if (host == null) {
            throw new a_2("no remote in the config");
        }
        d.a.a.a_2 profile = new d.a.a.a_2();
        profile.proto = proto;
        profile.remoteHost = host;
        profile.remotePort = port;
        return profile;
    }
}
