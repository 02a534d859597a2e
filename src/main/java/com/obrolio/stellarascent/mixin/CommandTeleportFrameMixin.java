/*
 * Reports successful /teleport moves to CommandTeleports, along with the destination entity when
 * the command targets one. The wrap on teleportToEntity stores the destination in a thread-local
 * for the length of that call. The wrap around Entity.teleportTo inside performTeleport reads it
 * back and, on success, passes the entity, that destination and the command source to
 * CommandTeleports. Coordinate teleports set no destination, so null is passed unless an outer
 * teleportToEntity is still running on the same thread.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.CommandTeleports;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Collection;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.commands.TeleportCommand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(TeleportCommand.class)
public abstract class CommandTeleportFrameMixin {
    /**
     * Each thread sees only its own destination, so commands on different threads never mix them.
     */
    @Unique
    private static final ThreadLocal<Entity> stellarAscent$destination = new ThreadLocal<>();

    @WrapMethod(method = "teleportToEntity")
    private static int target(CommandSourceStack source, Collection<? extends Entity> entities, Entity destination, Operation<Integer> operation) {
        // The previous value is saved and restored in finally, so nested calls leave the outer
        // destination in place. Once the outermost call ends, the slot is cleared instead of
        // keeping a reference to the entity.
        Entity previous = stellarAscent$destination.get();
        stellarAscent$destination.set(destination);
        try {
            return operation.call(source, entities, destination);
        } finally {
            if (previous == null) stellarAscent$destination.remove();
            else stellarAscent$destination.set(previous);
        }
    }

    @WrapOperation(method = "performTeleport", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDLjava/util/Set;FF)Z"))
    private static boolean moved(Entity entity, ServerLevel level, double x, double y, double z, Set<RelativeMovement> movement, float yaw, float pitch, Operation<Boolean> operation, @Local(argsOnly = true) CommandSourceStack source) {
        boolean moved = operation.call(entity, level, x, y, z, movement, yaw, pitch);
        // Failed moves are not reported.
        if (moved) CommandTeleports.completed(entity, stellarAscent$destination.get(), source);
        return moved;
    }
}
