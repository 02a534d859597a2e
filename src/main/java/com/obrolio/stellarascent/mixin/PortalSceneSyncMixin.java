/*
 * Rewrites Immersive Portals' sync packet for portals whose persistent data sets StellarLayerView
 * or StellarCorePortal. Constructor arguments 4 to 6, the position doubles, are projected out of
 * sub-level space through Sable's helper. The defaultAnimation tag in argument 7 gets a zero
 * durationTicks.
 */
package com.obrolio.stellarascent.mixin;

import dev.ryanhcode.sable.Sable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Pseudo
@Mixin(targets = "qouteall.imm_ptl.core.portal.Portal", remap = false)
public abstract class PortalSceneSyncMixin {
	@ModifyArgs(method = "createSyncPacket",
		at = @At(value = "INVOKE", target = "Lqouteall/imm_ptl/core/network/ImmPtlNetworking$PortalSyncPacket;<init>(ILjava/util/UUID;Lnet/minecraft/world/entity/EntityType;IDDDLnet/minecraft/nbt/CompoundTag;)V"))
	private void stellar$scenePacket(Args args) {
		Entity portal = (Entity) (Object) this;
		CompoundTag data = portal.getPersistentData();
		// Portals without either flag keep their packet arguments unchanged.
		if (!data.getBoolean("StellarLayerView") && !data.getBoolean("StellarCorePortal")) return;
		// Send the portal position in world space instead of sub-level plot space.
		var origin = Sable.HELPER.projectOutOfSubLevel(portal.level(), new Vec3(
			(Double) args.get(4), (Double) args.get(5), (Double) args.get(6)));
		args.set(4, origin.x);
		args.set(5, origin.y);
		args.set(6, origin.z);
		CompoundTag compound = (CompoundTag) args.get(7);
		// getCompound hands back a fresh empty tag when the key is absent, so the tag is put back
		// to make sure it is present in the packet.
		CompoundTag animation = compound.getCompound("defaultAnimation");
		animation.putInt("durationTicks", 0);
		compound.put("defaultAnimation", animation);
	}
}
