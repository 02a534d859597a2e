/*
 * Server-side scanner that locks onto what the player aims at, keeps checking that lock while use
 * is held, and records a discovery when the 40-tick use finishes. The choice of target in use
 * stores one set of keys in the stack's custom data, and onUseTick, finishUsingItem and the
 * locked* helpers all read those same keys back. clearScan removes them after every finish,
 * release or interruption. The event handlers stop blocks and scannable entities from taking the
 * right-click first, so item use runs. Sneak-use opens discoveries instead of scanning, and on the
 * client only the clientUse hook runs.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.world.discovery.DiscoveryService;
import com.obrolio.stellarascent.world.discovery.MegafaunaScans;
import com.obrolio.stellarascent.world.discovery.PlayerScans;
import com.obrolio.stellarascent.world.discovery.StructureDiscovery;
import com.obrolio.stellarascent.world.discovery.VanillaScans;
import com.obrolio.stellarascent.world.flora.FloraBlockEntity;
import com.obrolio.stellarascent.world.flora.FloraPicking;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "stellarascent")
public final class AlienScannerItem extends Item {
	/**
	 * Client-side hook called from use in place of the server logic; the default does nothing, and
	 * because it is public and static other code can assign it.
	 */
	public static BiConsumer<Player, InteractionHand> clientUse = (p, h) -> {
	};

	public AlienScannerItem() {
		super(new Properties().stacksTo(1));
	}

	@SubscribeEvent
	public static void beforeBlock(PlayerInteractEvent.RightClickBlock e) {
		// Denying block use sends a right-click on a block to the item's use, so the block's own
		// interaction does not run.
		if (e.getItemStack().getItem() instanceof AlienScannerItem) e.setUseBlock(TriState.FALSE);
	}

	@SubscribeEvent
	public static void beforeMob(PlayerInteractEvent.EntityInteract e) {
		// Cancels the entity's own interaction for scannable targets and reports the scanner's use
		// result in its place; unscannable entities keep their normal interaction.
		if (e.getItemStack().getItem() instanceof AlienScannerItem scanner && scannable(e.getTarget())) {
			e.setCanceled(true);
			e.setCancellationResult(scanner.use(e.getLevel(), e.getEntity(), e.getHand()).getResult());
		}
	}

	@SubscribeEvent
	public static void beforeMobPart(PlayerInteractEvent.EntityInteractSpecific e) {
		if (e.getItemStack().getItem() instanceof AlienScannerItem scanner && scannable(e.getTarget())) {
			e.setCanceled(true);
			e.setCancellationResult(scanner.use(e.getLevel(), e.getEntity(), e.getHand()).getResult());
		}
	}

	/**
	 * An entity counts as scannable if either the vanilla-mob rules or the player-scan rules
	 * accept it.
	 */
	public static boolean scannable(Entity e) {
		return VanillaScans.mob(e) || PlayerScans.scannable(e);
	}

	/**
	 * Casts a 32-block look ray. The first solid block hit limits the entity search to its squared
	 * distance, or to 1024 (32 squared) on a miss, so mobs behind walls are skipped. The search
	 * box is the player's box stretched along the ray and grown by 1. Non-living hits give null.
	 */
	public static LivingEntity target(Player p) {
		Vec3 start = p.getEyePosition();
		Vec3 end = start.add(p.getLookAngle().scale(32));
		BlockHitResult block = p.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
		double distance = block.getType() == HitResult.Type.MISS ? 1024 : start.distanceToSqr(block.getLocation());
		EntityHitResult hit = ProjectileUtil.getEntityHitResult(p, start, end, p.getBoundingBox().expandTowards(end.subtract(start)).inflate(1), e -> scannable(e), distance);
		return hit != null && hit.getEntity() instanceof LivingEntity a ? a : null;
	}

	/**
	 * Re-validates a mob lock on the server. The stored entity must still exist and be scannable,
	 * and the look ray must enter its box grown by 0.65, or the eye must already be inside that
	 * box. The block check allows 0.04 of squared distance, so a block hit right at the entry
	 * point does not break the lock. For example, an entry at 25 and a block hit at 24.97 gives
	 * 25.01 >= 25, so the lock holds.
	 */
	private static LivingEntity locked(Player p, ItemStack stack) {
		CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		if (!(p.level() instanceof ServerLevel level) || !data.hasUUID("Scanning")) return null;
		Entity entity = level.getEntity(data.getUUID("Scanning"));
		if (!(entity instanceof LivingEntity a) || !scannable(a)) return null;

		Vec3 eye = p.getEyePosition();
		AABB box = a.getBoundingBox().inflate(0.65);
		Vec3 aim = eye.add(p.getLookAngle().scale(32));
		Optional<Vec3> hit = box.clip(eye, aim);
		if (!box.contains(eye) && hit.isEmpty()) return null;

		Vec3 point = hit.orElse(eye);
		BlockHitResult obstruction = level.clip(new ClipContext(eye, point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
		return obstruction.getType() == HitResult.Type.MISS || eye.distanceToSqr(obstruction.getLocation()) + 0.04D >= eye.distanceToSqr(point) ? a : null;
	}

	public static FloraBlockEntity plantTarget(Player p) {
		return FloraPicking.target(p);
	}

	/**
	 * A plant lock holds only while the aimed flora has the same position, genome seed and
	 * generation. A missing version reads as 0 and is raised to 1 by Math.max, so it compares
	 * against generation 1.
	 */
	private static FloraBlockEntity lockedPlant(Player p, ItemStack stack) {
		CompoundTag d = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		if (!d.contains("ScanningPlant")) return null;
		FloraBlockEntity be = plantTarget(p);
		return be != null && be.getBlockPos().asLong() == d.getLong("ScanningPlant") && be.genome().seed() == d.getLong("PlantGenome") && be.genome().generation() == Math.max(1, d.getInt("PlantGenomeVersion")) ? be : null;
	}

	/**
	 * Body, structure and megafauna locks hold only while the player's current look result has the
	 * same Id string as the one stored.
	 */
	private static CompoundTag lockedBody(Player p, ItemStack stack) {
		if (!(p instanceof ServerPlayer server)) return null;
		CompoundTag d = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		if (!d.contains("ScanningBody")) return null;
		CompoundTag target = DiscoveryService.scannerTarget(server);
		return target != null && target.getString("Id").equals(d.getString("ScanningBody")) ? target : null;
	}

	private static CompoundTag lockedStructure(Player p, ItemStack stack) {
		if (!(p instanceof ServerPlayer server)) return null;
		CompoundTag d = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		if (!d.contains("ScanningStructure")) return null;
		CompoundTag target = StructureDiscovery.look(server);
		return target != null && target.getString("Id").equals(d.getString("ScanningStructure")) ? target : null;
	}

	private static CompoundTag lockedMegafauna(Player p, ItemStack stack) {
		if (!(p instanceof ServerPlayer server)) return null;
		CompoundTag d = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		if (!d.contains("ScanningMegafauna")) return null;
		CompoundTag target = MegafaunaScans.look(server);
		return target != null && target.getString("Id").equals(d.getString("ScanningMegafauna")) ? target : null;
	}

	@Override
	public InteractionResult useOn(UseOnContext c) {
		// A block click with no player passes; otherwise it runs the same scan logic as a plain
		// use.
		return c.getPlayer() == null ? InteractionResult.PASS : use(c.getLevel(), c.getPlayer(), c.getHand()).getResult();
	}

	@Override
	public InteractionResult interactLivingEntity(ItemStack stack, Player p, LivingEntity target, InteractionHand hand) {
		if (!scannable(target)) return InteractionResult.PASS;
		return use(p.level(), p, hand).getResult();
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player p, InteractionHand hand) {
		ItemStack stack = p.getItemInHand(hand);
		CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		// Before opening discoveries, sneak-use hands any legacy "Scan" compound to
		// DiscoveryService.migrateLegacy and strips it from the stack so it is migrated once.
		if (p.isShiftKeyDown()) {
			if (p instanceof ServerPlayer server) {
				if (data.contains("Scan")) {
					DiscoveryService.migrateLegacy(server, data.getCompound("Scan"));
					data.remove("Scan");
					stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
				}
				DiscoveryService.open(server, "");
			}
			return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
		}
		if (level.isClientSide) {
			clientUse.accept(p, hand);
			return InteractionResultHolder.consume(stack);
		}
		// Repeated use calls while this stack is already in use keep consuming, so the current
		// lock and its progress are not cleared.
		if (p.isUsingItem() && p.getUsedItemHand() == hand && p.getUseItem() == stack) return InteractionResultHolder.consume(stack);

		// clearScan writes a new component, so data is read again; otherwise the stale lock keys
		// would be written back when the stack is saved below.
		clearScan(stack);
		data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		FloraBlockEntity plant = plantTarget(p);
		VanillaScans.Plant vanilla = VanillaScans.plantTarget(p);
		LivingEntity mob = target(p);
		// When a mob and a vanilla plant are both in line, the mob is dropped if the plant's point
		// is nearer than where the ray enters the mob's box, which is grown by its pick radius.
		if (mob != null && vanilla != null) {
			Vec3 eye = p.getEyePosition();
			Optional<Vec3> hit = mob.getBoundingBox().inflate(mob.getPickRadius()).clip(eye, eye.add(p.getLookAngle().scale(32)));
			if (hit.isPresent() && eye.distanceToSqr(vanilla.point()) < eye.distanceToSqr(hit.get())) mob = null;
		}
		// Priority is custom flora, then mob, then vanilla plant; only if none is found are the
		// long-range targets tried.
		if (plant != null) {
			data.putLong("ScanningPlant", plant.getBlockPos().asLong());
			data.putLong("PlantGenome", plant.genome().seed());
			data.putInt("PlantGenomeVersion", plant.genome().generation());
		} else if (mob != null) {
			data.putUUID("Scanning", mob.getUUID());
		} else if (vanilla != null) {
			data.putLong("ScanningVanillaPlant", vanilla.pos().asLong());
			data.putString("VanillaPlantId", VanillaScans.plantId(vanilla.state()));
		} else {
			// Only the server side reaches here. A structure is checked only without megafauna,
			// and a celestial body only when neither is found.
			CompoundTag giant = MegafaunaScans.look((ServerPlayer) p);
			CompoundTag structure = giant == null ? StructureDiscovery.look((ServerPlayer) p) : null;
			CompoundTag body = giant == null && structure == null ? DiscoveryService.scannerTarget((ServerPlayer) p) : null;
			if (giant != null) data.putString("ScanningMegafauna", giant.getString("Id"));
			else if (structure != null) data.putString("ScanningStructure", structure.getString("Id"));
			else if (body != null) data.putString("ScanningBody", body.getString("Id"));
			else {
				// With nothing to scan, the client is told to stop and shown a hint, and the use
				// fails without starting.
				DiscoveryService.send((ServerPlayer) p, "scan_stop", new CompoundTag());
				p.displayClientMessage(Component.literal("Aim at life, terrain, structures or a celestial object. Sneak-use opens discoveries."), true);
				return InteractionResultHolder.fail(stack);
			}
		}
		// The lock is stored before startUsingItem, because the tick and finish callbacks that
		// follow read it from the stack.
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
		// An empty action-bar message replaces any earlier hint.
		p.displayClientMessage(Component.empty(), true);
		p.startUsingItem(hand);
		CompoundTag reply = new CompoundTag();
		reply.putBoolean("Offhand", hand == InteractionHand.OFF_HAND);
		reply.putInt("Progress", 0);
		DiscoveryService.send((ServerPlayer) p, "scan_start", reply);
		return InteractionResultHolder.consume(stack);
	}

	/**
	 * A vanilla plant lock needs the same aimed position and the same plant id as stored.
	 */
	private static VanillaScans.Plant lockedVanillaPlant(Player p, ItemStack stack) {
		CompoundTag d = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		if (!d.contains("ScanningVanillaPlant")) return null;
		VanillaScans.Plant target = VanillaScans.plantTarget(p);
		return target != null && target.pos().asLong() == d.getLong("ScanningVanillaPlant") && VanillaScans.plantId(target.state()).equals(d.getString("VanillaPlantId")) ? target : null;
	}

	@Override
	public int getUseDuration(ItemStack stack, LivingEntity e) {
		// The 40 here must match the 40 used for progress in onUseTick.
		return 40;
	}

	@Override
	public UseAnim getUseAnimation(ItemStack stack) {
		return UseAnim.NONE;
	}

	@Override
	public void onUseTick(Level level, LivingEntity e, ItemStack stack, int left) {
		if (level.isClientSide || !(e instanceof Player p)) return;
		CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		boolean valid = data.contains("ScanningMegafauna") ? lockedMegafauna(p, stack) != null :
			data.contains("ScanningStructure") ? lockedStructure(p, stack) != null :
			data.contains("ScanningBody") ? data.getString("ScanningBody").equals(DiscoveryService.scannerTargetId((ServerPlayer) p)) :
			data.contains("ScanningPlant") ? lockedPlant(p, stack) != null :
			data.contains("ScanningVanillaPlant") ? lockedVanillaPlant(p, stack) != null :
			locked(p, stack) != null;
		// A lost subject ends the use, clears the lock and tells the client to stop.
		if (!valid) {
			p.stopUsingItem();
			clearScan(stack);
			DiscoveryService.send((ServerPlayer) p, "scan_stop", new CompoundTag());
			p.displayClientMessage(Component.literal("Scan interrupted — keep the subject in view."), true);
		} else if (left % 5 == 0) {
			CompoundTag update = new CompoundTag();
			update.putInt("Progress", 40 - left);
			DiscoveryService.send((ServerPlayer) p, "scan_progress", update);
		}
	}

	@Override
	public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
		if (user instanceof ServerPlayer p) {
			CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
			boolean done = false;
			if (data.contains("ScanningMegafauna")) {
				CompoundTag scan = lockedMegafauna(p, stack);
				if (scan != null) { DiscoveryService.celestial(p, scan, true); done = true; }
			} else if (data.contains("ScanningStructure")) {
				CompoundTag scan = lockedStructure(p, stack);
				if (scan != null) { DiscoveryService.structure(p, scan, true); done = true; }
			} else if (data.contains("ScanningBody")) {
				CompoundTag scan = lockedBody(p, stack);
				if (scan != null) { DiscoveryService.celestial(p, scan, true); done = true; }
			} else if (data.contains("ScanningPlant")) {
				FloraBlockEntity plant = lockedPlant(p, stack);
				if (plant != null) { DiscoveryService.plant(p, plant); done = true; }
			} else if (data.contains("ScanningVanillaPlant")) {
				VanillaScans.Plant plant = lockedVanillaPlant(p, stack);
				if (plant != null) { VanillaScans.observePlant(p, plant); done = true; }
			} else {
				LivingEntity mob = locked(p, stack);
				if (mob != null) {
					if (mob instanceof ProceduralAlienEntity a) DiscoveryService.alien(p, a);
					else if (mob instanceof Player subject) PlayerScans.observe(p, subject, true);
					else VanillaScans.observeMob(p, (Mob) mob);
					done = true;
				}
			}
			// Every finish clears the lock, sends complete or stop, and puts a 10-tick cooldown on
			// the item. The stack is returned unchanged.
			clearScan(stack);
			DiscoveryService.send(p, done ? "scan_complete" : "scan_stop", new CompoundTag());
			p.getCooldowns().addCooldown(this, 10);
		}
		return stack;
	}

	@Override
	public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int left) {
		if (level.isClientSide) return;
		clearScan(stack);
		if (user instanceof ServerPlayer p) DiscoveryService.send(p, "scan_stop", new CompoundTag());
	}

	private static void clearScan(ItemStack s) {
		CompoundTag d = s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		// PlantGenome, PlantGenomeVersion and VanillaPlantId are removed together with their lock
		// keys, so no stale companion value survives into the next lock.
		for (String key : List.of("Scanning", "ScanningMegafauna", "ScanningStructure", "ScanningPlant", "ScanningBody", "PlantGenome", "PlantGenomeVersion", "ScanningVanillaPlant", "VanillaPlantId")) d.remove(key);
		s.set(DataComponents.CUSTOM_DATA, CustomData.of(d));
	}

	@Override
	public void appendHoverText(ItemStack s, TooltipContext c, List<Component> out, TooltipFlag flag) {
		out.add(Component.literal("Hold use on life or terrain to scan. Sneak-use opens shared discoveries."));
		out.add(Component.literal("Visible whales and world eaters can be scanned at long range."));
		out.add(Component.literal("Offhand this scanner with a telescope to survey space and its life."));
	}
}
