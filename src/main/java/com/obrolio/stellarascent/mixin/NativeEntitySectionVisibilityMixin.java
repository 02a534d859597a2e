/*
 * Changes the compiled-section test that renderLevel uses to decide whether an entity is drawn, so
 * entities tied to sub-levels or outside the sub-level container's bounds are not hidden by
 * vanilla section state.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.entity.entities_stick_sublevels.EntityStickExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LevelRenderer.class)
public abstract class NativeEntitySectionVisibilityMixin {

	@WrapOperation(
			method = "renderLevel",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/client/renderer/LevelRenderer;isSectionCompiled(Lnet/minecraft/core/BlockPos;)Z"
			)
	)
	private boolean stellarAscent$nativeSection(
			final LevelRenderer renderer,
			final BlockPos position,
			final Operation<Boolean> original,
			@Local final Entity entity
	) {
		// In huge-world mode a position outside the container's bounds counts as compiled, so the
		// entity is not culled there.
		if (ClientHugeWorld.enabled()) {
			final SubLevelContainer container = SubLevelContainer.getContainer(entity.level());
			if (container != null && !container.inBounds(position)) {
				return true;
			}
		}
		// The tracking sub-level is tried first; only when there is none and the entity has a plot
		// position is the containing sub-level looked up from that position.
		SubLevel subLevel = Sable.HELPER.getTrackingSubLevel(entity);
		final Vec3 local = ((EntityStickExtension) entity).sable$getPlotPosition();
		if (subLevel == null && local != null) {
			subLevel = Sable.HELPER.getContaining(entity.level(), local);
		}
		// A live sub-level makes the section count as compiled; a removed or missing one falls
		// back to the vanilla check.
		return (subLevel != null && !subLevel.isRemoved()) || original.call(renderer, position);
	}
}
