/*
 * Makes Jade's overlay ray trace follow the planet pick ray that the main camera exposes through
 * PlanetCameraRayAccess, and lets it report ship hits. The wrapped rayTrace opens a PlanetPickRay
 * scope for the camera entity, and the eye and clip wrappers read that ray back through
 * PlanetPickRay.forEntity during the call. While Jade runs, a block hit on a client sub-level in
 * mc.hitResult is swapped for one at its scene location. The clip wrapper traces the level, then
 * ships, and returns the nearer hit.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.PlanetCameraRayAccess;
import com.obrolio.stellarascent.client.PlanetPickRay;
import com.obrolio.stellarascent.client.ShipClientRay;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "snownee.jade.overlay.RayTracing", remap = false)
public abstract class JadeContraptionRayMixin {
	@WrapMethod(method = "rayTrace")
	private net.minecraft.world.phys.HitResult stellar$ray(
			net.minecraft.world.entity.Entity entity,
			double blocks, double entities,
			Operation<net.minecraft.world.phys.HitResult> original) {
		var mc = Minecraft.getInstance();
		// Other entities, a missing local player or a camera without a pick ray go straight to
		// Jade unchanged.
		if (mc.player == null || entity != mc.getCameraEntity())
			return original.call(entity, blocks, entities);
		PlanetPickRay ray = ((PlanetCameraRayAccess) mc.gameRenderer.getMainCamera()).stellarAscent$pickRay();
		if (ray == null) return original.call(entity, blocks, entities);
		var scope = PlanetPickRay.enter(entity, ray);
		var old = mc.hitResult;
		try {
			// Only a block hit that Sable places inside a ClientSubLevel is rewritten; face, block
			// position and inside flag are kept and only the location changes.
			if (old instanceof BlockHitResult bh
					&& Sable.HELPER.getContaining(entity.level(), bh.getBlockPos()) instanceof ClientSubLevel) {
				var scene = ShipClientRay.sceneLocation(mc.player, ray, bh);
				mc.hitResult = new BlockHitResult(scene, bh.getDirection(),
						bh.getBlockPos(), bh.isInside());
			}
			return original.call(entity, blocks, entities);
		} finally {
			// Both restores sit in finally, so an exception from Jade still leaves mc.hitResult
			// and the earlier pick-ray scope as they were.
			mc.hitResult = old;
			PlanetPickRay.restore(scope);
		}
	}

	// Use the picked ray's eye in place of the entity's eye position.
	@WrapOperation(method = "rayTrace", at = @At(value = "INVOKE",
					target = "Lnet/minecraft/world/entity/Entity;getEyePosition(F)Lnet/minecraft/world/phys/Vec3;"))
	private Vec3 stellar$eye(Entity entity, float partialTick, Operation<Vec3> original) {
		PlanetPickRay ray = PlanetPickRay.forEntity(entity);
		return ray == null ? original.call(entity, partialTick) : ray.eye();
	}


	@WrapOperation(method = "rayTrace", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/level/Level;clip(Lnet/minecraft/world/level/ClipContext;)Lnet/minecraft/world/phys/BlockHitResult;"))
	private BlockHitResult stellar$clip(Level level, ClipContext context,
			Operation<BlockHitResult> original) {
		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null) return original.call(level, context);
		if (PlanetPickRay.forEntity(Minecraft.getInstance().getCameraEntity()) == null)
			return original.call(level, context);
		PlanetPickRay planet = PlanetPickRay.forEntity(
				Minecraft.getInstance().getCameraEntity());
		// Rebuilds the ray from the clip's own segment, reusing the planet ray's poses; from
		// (0,0,0) to (0,0,5) gives direction (0,0,1) and reach 5.
		PlanetPickRay ray = new PlanetPickRay(context.getFrom(),
				context.getTo().subtract(context.getFrom()).normalize(), planet.poses());
		double reach = context.getFrom().distanceTo(context.getTo());
		ClipContextExtension extension = (ClipContextExtension) context;
		Predicate<SubLevel> previous = extension.sable$getSubLevelIgnoring();
		// During the level clip a sub-level is skipped unless its name has the streamed-surface
		// prefix, and is still skipped if the earlier predicate rejects it.
		extension.sable$setSubLevelIgnoring(sub -> sub.getName() == null
				|| !sub.getName().startsWith("Stellar Ascent streamed surface ")
				|| (previous != null && previous.test(sub)));
		BlockHitResult world;
		try {
			world = original.call(level, context);
		} finally {
			extension.sable$setSubLevelIgnoring(previous);
		}
		var ship = ShipClientRay.trace(player, ray, reach);
		if (ship == null) return world;
		var scene = ShipClientRay.sceneLocation(player, ray, world);
		// The level hit wins only as a block hit whose scene location is nearer the eye than the
		// ship: a block at 4 beats a ship at 6, while a level miss yields the ship hit.
		return world.getType() == HitResult.Type.BLOCK
				&& ray.eye().distanceTo(scene) < ship.distance()
				? world : ship.result();
	}
}
