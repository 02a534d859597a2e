/*
 * Stops physics assemblers from disassembling a protected celestial body while still letting them
 * assemble builds standing on it. On a protected body the head hook demotes the assembler from
 * primary, and the redirected getContaining then reports no sub-level, so the original method
 * proceeds as if the assembler were on none. If the target block is embedded in the ground, it
 * instead fails with an explanation sent to nearby players. Disassembly of a protected body is
 * also refused outright in throwDisassemblyExceptions.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.CelestialProtection;
import com.obrolio.stellarascent.world.huge.CelestialAssemblyPolicy;
import com.simibubi.create.content.contraptions.AssemblyException;

import dev.ryanhcode.sable.ActiveSableCompanion;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlock;
import dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PhysicsAssemblerBlockEntity.class, remap = false)
public abstract class PhysicsAssemblerPlanetMixin {
    @Shadow
    protected boolean primaryAssembler;

    @Shadow
    protected AssemblyException lastException;

    @Shadow
    private void assemblyFailed(AssemblyException exception) {
        throw new AssertionError();
    }

    @Inject(method = "assembleOrDisassemble", at = @At("HEAD"), cancellable = true)
    private void stellarascent$explainPlanetProtection(CallbackInfo ci) {
        // The mixin instance is cast through Object to reach the BlockEntity it is applied to;
        // body is the sub-level containing the assembler.
        var assembler = (BlockEntity) (Object) this;
        var body = Sable.HELPER.getContaining(assembler);
        if (!(assembler.getLevel() instanceof ServerLevel level) || !CelestialProtection.protectedBody(body)) {
            return; // not on a protected celestial body: run the normal path
        }

        // target is the block the assembler faces along its sticky side. primaryAssembler is
        // cleared before the embedded check, so even a run that is allowed through reaches the
        // redirect below as non-primary.
        var target = assembler.getBlockPos().relative(PhysicsAssemblerBlock.getStickyFacing(assembler.getBlockState()));
        primaryAssembler = false;
        var embedded = CelestialAssemblyPolicy.embeddedInGround(level, target);
        if (!embedded) {
            return;
        }
        // The failure is stored in lastException and passed to assemblyFailed, then the original
        // method is cancelled so nothing is assembled.
        lastException = new AssemblyException(
                Component.literal(
                        "This celestial body is a simulated contraption, but disassembling a "
                                + "whole planet, moon, star or asteroid would break its world. Assemble a "
                                + "separate glued build instead. Move the assembler onto a separate "
                                + "build with an air gap below it."));
        assemblyFailed(lastException);
        // Also send the rejection as chat to players within 16 blocks of the assembler
        var highlight = body.logicalPose()
                .transformPosition(new Vector3d(
                        (double) assembler.getBlockPos().getX() + 0.5,
                        (double) assembler.getBlockPos().getY() + 0.5,
                        (double) assembler.getBlockPos().getZ() + 0.5));
        // The assembler's block centre is carried from the body's local frame into world
        // coordinates with its logical pose, so distances compare against real player positions;
        // 256 is 16 squared.
        for (var player : level.players()) {
            if (player.distanceToSqr(highlight.x, highlight.y, highlight.z) < 256) {
                player.sendSystemMessage(lastException.component);
            }
        }
        ci.cancel();
    }

    @Redirect(
            method = "assembleOrDisassemble",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/ActiveSableCompanion;getContaining(Lnet/minecraft/world/level/block/entity/BlockEntity;)Ldev/ryanhcode/sable/sublevel/SubLevel;"))
    private SubLevel stellarascent$assembleOnPlanet(ActiveSableCompanion helper, BlockEntity assembler) {
        // Primary assemblers and bodies that are not protected receive the real sub-level
        // unchanged.
        var body = helper.getContaining(assembler);
        // A non-primary assembler on a protected body acts as if it were not on any sub-level
        return CelestialProtection.protectedBody(body) && !primaryAssembler ? null : body;
    }

    /**
     * Runs before any of the original checks, so disassembling a protected body always fails with
     * this message. The hook declares AssemblyException, so the throw compiles and reaches callers
     * like the original method's own exceptions.
     */
    @Inject(method = "throwDisassemblyExceptions", at = @At("HEAD"))
    private void stellarascent$protectCelestialBody(ServerSubLevel body, CallbackInfo ci) throws AssemblyException {
        if (CelestialProtection.protectedBody(body)) {
            throw new AssemblyException(Component.literal("This celestial body is a simulated contraption, but disassembling a "
                            + "whole planet, moon, star or asteroid would break its world. Assemble a "
                            + "separate glued build instead."));
        }
    }

    @Redirect(
            method = "throwDisassemblyExceptions",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/createmod/catnip/config/ConfigBase$ConfigBool;get()Ljava/lang/Object;"))
    private Object stellarascent$allowMidAir(@Coerce Object option) {
        return false; // treat the config option as disabled
    }
}
