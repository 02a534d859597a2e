// Plain stand-in for the host mod dev.simulated_team.simulated.service.SimConfigService: only what this project calls.
package dev.simulated_team.simulated.service;

import java.util.function.Supplier;

import net.createmod.catnip.config.ConfigBase;

/** Simulated's settings, at their defaults. */
public class SimConfigService {
    public static final SimConfigService INSTANCE = new SimConfigService();
    private final Server server = new Server();

    public static class Server { public final Blocks blocks = new Blocks(); }
    public static class Blocks {
        /** Longest a rope may be let out, in blocks. */
        public final Supplier<Double> maxRopeRange = () -> 256.0;
        /** Whether a physics assembler refuses to take apart a sub-level that does not rest on the ground. */
        public final ConfigBase.ConfigBool disassembleOnlyOnGround = new ConfigBase.ConfigBool(true);
    }

    public Server server() { return server; }
}
