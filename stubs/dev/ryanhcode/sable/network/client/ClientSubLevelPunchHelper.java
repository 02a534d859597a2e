// Plain stand-in for the host mod dev.ryanhcode.sable.network.client.ClientSubLevelPunchHelper: only what this project calls.
package dev.ryanhcode.sable.network.client;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class ClientSubLevelPunchHelper {
    /** A punch at a block of a sub-level: the stand-in client has no server to send it to. */
    public static void clientTryPunch(BlockHitResult hit, Level level, boolean breaking) {}
}
