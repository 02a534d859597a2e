// Plain stand-in for the host mod org.antarcticgardens.cna.config.CNAConfig: only what this project calls.
package org.antarcticgardens.cna.config;

import java.util.function.Supplier;

/** CNA's settings, at their defaults. */
public class CNAConfig {
    public static class Server { public final Supplier<Integer> maxWireLength = () -> 16; }
    public static class Client {
        public final Supplier<Double> wireSectionsPerMeter = () -> 4.0;
        public final Supplier<Double> wireThickness = () -> 0.05;
    }

    private static final Server SERVER = new Server();
    private static final Client CLIENT = new Client();

    public static Server getServer() { return SERVER; }
    public static Client getClient() { return CLIENT; }
}
