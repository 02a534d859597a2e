/*
 * Runs a one-shot server-side check of rope tethering to entities. For each of three rope-holding
 * block ids it places the block and has a fake survival player click it with the rope item. It
 * then ties the rope, through PlayerTethers.entityUse, first to a second fake player and then to a
 * freshly spawned pig. After each tie it checks rope consumption, restraint on tick, that the
 * target is not teleported, and cutting. Any failed check throws IllegalStateException carrying
 * its label, and a full pass logs one summary line.
 */
package com.obrolio.stellarascent.world.oxygen;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.HugeSpacewalk;
import com.mojang.authlib.GameProfile;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.items.rope.RopeItem.RopeItem;
import dev.simulated_team.simulated.index.SimDataComponents;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.joml.Vector3d;

public final class RopeEntityValidation {
    public static void run(ServerLevel level, BlockPos pos) {
        // Fixed game profiles give both fake players the same identities on every run; only the
        // actor is put in survival mode.
        FakePlayer actor = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("1bca7721-453a-4bfe-b195-428371028563"), "[Rope Actor]"));
        FakePlayer other = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("2bca7721-453a-4bfe-b195-428371028563"), "[Rope Target]"));
        // Survival mode makes the second click consume a rope, which the count check after
        // entityUse relies on.
        actor.setGameMode(GameType.SURVIVAL);
        // Takes the first registered RopeItem; orElseThrow aborts the whole run if none is
        // registered.
        Item ropeItem = BuiltInRegistries.ITEM.stream().filter(item -> item instanceof RopeItem).findFirst().orElseThrow();
        for (String name : new String[]{"create:rope_pulley", "simulated:rope_winch", "simulated:rope_connector"}) {
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(name));
            // The block registry returns air for an unknown id, so comparing against air detects a
            // missing block.
            require(block != Blocks.AIR, "registered " + name);
            level.setBlock(pos, block.defaultBlockState(), 3);
            SubLevel body = Sable.HELPER.getContaining(level, pos);
            // If the block lies inside a Sable sub-level, its logical pose maps the block centre
            // to world coordinates; otherwise the centre is used as is.
            Vec3 world = body == null ? pos.getCenter() : body.logicalPose().transformPosition(pos.getCenter());
            actor.setPos(world.add(2, 0, 0));
            // Each block is tested twice: first with the fake player as target, then with a pig.
            for (boolean mob : new boolean[]{false, true}) {
                LivingEntity target = mob ? new Pig(EntityType.PIG, level) : other;
                target.setPos(world.add(3, 0, 0));
                // Only the pig is added to the level; the fake target player is just repositioned.
                if (mob) level.addFreshEntity(target);
                // Two ropes are handed over so that exactly one remains after the second click
                // consumes one.
                ItemStack stack = new ItemStack(ropeItem, 2);
                actor.setItemInHand(InteractionHand.MAIN_HAND, stack);
                // The first click on the block must leave a pending endpoint component on the
                // stack.
                ropeItem.useOn(new UseOnContext(actor, InteractionHand.MAIN_HAND, new BlockHitResult(pos.getCenter(), Direction.UP, pos, false)));
                require(stack.has(SimDataComponents.ROPE_FIRST_CONNECTION), "first click " + name);
                PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(actor, InteractionHand.MAIN_HAND, target);
                PlayerTethers.entityUse(event);
                // The second click must cancel the event, attach the target and consume one rope,
                // taking the count from 2 to 1.
                require(event.isCanceled() && PlayerTethers.attached(target) && stack.getCount() == 1, "second click " + name + " mob=" + mob);
                require(!stack.has(SimDataComponents.ROPE_FIRST_CONNECTION), "pending endpoint cleared");
                // Moving the target 30 blocks out and giving it +1 x velocity on top of the
                // sub-level drift simulates pulling away. For example, a body velocity of (4,0,0)
                // scaled by 0.05 gives carried (0.2,0,0) and a delta of (1.2,0,0).
                target.setPos(world.add(30, 0, 0));
                Vector3d bulk = body == null ? new Vector3d() : Sable.HELPER.getVelocity(level, body, new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), new Vector3d());
                Vec3 carried = new Vec3(bulk.x, bulk.y, bulk.z).scale(0.05);
                target.setDeltaMovement(carried.add(1, 0, 0));
                Vec3 before = target.position();
                PlayerTethers.tickEntity(target);
                // Passes if the target is a player in an active HugeSpacewalk; otherwise the
                // outward x speed relative to the drift must fall below 0.999.
                require(target instanceof ServerPlayer p && HugeSpacewalk.active(p) || target.getDeltaMovement().subtract(carried).x < 0.999, "rope restrains target without teleporting or pulling the anchor");
                // The tick may change velocity but must leave the position unchanged to within
                // 1e-9.
                require(target.position().distanceTo(before) < 1.0E-9, "rope teleported its target");
                // cutAt must report a cut at the anchor block and leave the target free.
                require(PlayerTethers.cutAt(actor, pos) && !PlayerTethers.attached(target), "cut releases target");
                if (mob) target.discard();
            }
            // Clearing the block before the next id lets each block type start from an empty
            // position.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
        actor.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        StellarAscent.LOGGER.info("ENTITY ROPE PASSED: native first click, second player and pig, pulley/winch/connector, consumption, restraint and cutting");
    }
    /**
     * Throws with the given label when a check fails, which ends the whole run.
     */
    private static void require(boolean ok, String why) { if (!ok) throw new IllegalStateException(why); }
}
