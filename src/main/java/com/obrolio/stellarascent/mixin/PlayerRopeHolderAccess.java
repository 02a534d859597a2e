/*
 * Exposes private fields and methods of Simulated's RopeStrandHolderBehavior, so other code can
 * set strand ownership and the rope id and add or remove the server strand.
 */
package com.obrolio.stellarascent.mixin;

import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;

import java.util.UUID;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = RopeStrandHolderBehavior.class, remap = false)
public interface PlayerRopeHolderAccess {
    /**
     * An accessor with one argument and no return value is a setter: these two methods write the
     * fields and never read them.
     */
    @Accessor("strandOwner")
    void stellarOwner(boolean owner);

    @Accessor("attachedRopeID")
    void stellarId(UUID id);

    @Invoker("removeServerStrand")
    void stellarRemove(Level level);

    @Invoker("addServerStrand")
    void stellarAdd(ServerRopeStrand strand);
}
