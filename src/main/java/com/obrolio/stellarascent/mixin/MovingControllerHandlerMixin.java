/*
 * Hooks Create's receivePressed on the linked-controller server handler in two places. At the
 * head, when orbital gravity is active in a Level, the transmitter position argument is swapped
 * for the pressing player's position. At the return, each pending entry for that player gets its
 * level and owner. Under orbital gravity, the mixin also adds live entries on the pressed
 * frequencies to the link network itself. Dead entries on those frequencies are removed from both
 * the network and the pending list.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.MovingControllerInput;
import com.obrolio.stellarascent.physics.SceneOrbitalGravity;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.content.redstone.link.controller.LinkedControllerServerHandler;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Binds received controller inputs to their owner and, while orbital gravity is active, evaluates
 * the press at the owning player's position.
 */
@Mixin(value = LinkedControllerServerHandler.class, remap = false)
public abstract class MovingControllerHandlerMixin {
    /**
     * ordinal 0 picks the first BlockPos parameter, the transmitter position, so later checks in
     * receivePressed use the returned value.
     */
    @ModifyVariable(
        method = "receivePressed",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0
    )
    private static BlockPos stellarAscent$localTransmitter(
        BlockPos trusted, LevelAccessor world, BlockPos wireMessage, UUID player,
        List<Couple<RedstoneLinkNetworkHandler.Frequency>> frequencies, boolean pressed
    ) {
        // A non-Level accessor, or gravity being off, keeps the received position.
        if (!(world instanceof Level level) || !SceneOrbitalGravity.active(level)) return trusted;
        Player controller = level.getPlayerByUUID(player);
        return controller == null ? trusted : MovingControllerInput.position(controller);
    }

    @Inject(method = "receivePressed", at = @At("RETURN"))
    private static void stellarAscent$bindController(
        LevelAccessor world, BlockPos trusted, UUID player,
        List<Couple<RedstoneLinkNetworkHandler.Frequency>> frequencies, boolean pressed,
        CallbackInfo stellarAscent$ci
    ) {
        // Binding runs only on the server side of a real Level.
        if (!(world instanceof Level level) || level.isClientSide) return;
        var pending = LinkedControllerServerHandler.receivedInputs.get(world).get(player);
        // A player with no pending entries has nothing to bind.
        if (pending == null) return;
        Iterator<LinkedControllerServerHandler.ManualFrequencyEntry> iterator = pending.iterator();
        while (iterator.hasNext()) {
            // The cast to MovingControllerInput holds because the entry mixin adds that interface
            // to ManualFrequencyEntry.
            Object value = iterator.next();
            ((MovingControllerInput) value).stellarAscent$owner(level, player);
            // Ordinary keys still use Create's own membership decision.
            if (!SceneOrbitalGravity.active(level)) continue;
            IRedstoneLinkable key = (IRedstoneLinkable) value;
            // Only entries whose network key is among the pressed frequencies are touched.
            if (!frequencies.contains(key.getNetworkKey())) continue;
            RedstoneLinkNetworkHandler network = Create.REDSTONE_LINK_NETWORK_HANDLER;
            // A press adds a live entry. A release of a live entry changes nothing here. A dead
            // entry leaves the network and is removed through the iterator, which avoids a
            // concurrent-modification error.
            if (pressed && key.isAlive()) network.addToNetwork(world, key);
            else if (!key.isAlive()) {
                network.removeFromNetwork(world, key);
                iterator.remove();
            }
        }
    }
}
