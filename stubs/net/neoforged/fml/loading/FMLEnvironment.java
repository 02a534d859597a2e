// Plain stand-in for NeoForge's net.neoforged.fml.loading.FMLEnvironment: only what this project calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** The side this host runs as; the launcher sets it from its arguments. */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
