// Stand-in for the OpenVPN engine's config parser: reads the "proto" and "remote <host> [port]" lines into a profile.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class ConfigParser {

    /** Parse error. */
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private String proto = "udp";
    private String host;
    private String port = "1194";

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("proto") && words.length > 1) {
                proto = words[1];
            } else if (words[0].equals("remote")) {
                if (words.length < 2) {
                    throw new ConfigParseError("remote without a host");
                }
                host = words[1];
                if (words.length > 2) {
                    port = words[2];
                }
            }
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        if (host == null) {
            throw new ConfigParseError("no remote in the config");
        }
        VpnProfile profile = new VpnProfile();
        profile.proto = proto;
        profile.remoteHost = host;
        profile.remotePort = port;
        return profile;
    }
}
