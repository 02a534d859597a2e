/*
 * Drives a tick-by-tick self-check of a player harness on a rope pulley (stage 0) and then a rope
 * winch (stage 1), keeping all progress in static fields between calls. On the first tick of a
 * stage it places the block, attaches a fake player and checks that the holder's save data carries
 * no strand. For the next 15 ticks it spins the block forward and checks that rope is paid out.
 * For 15 ticks after that it spins in reverse, checks reeling and restraint, detaches the player
 * and removes the block. The caller should keep invoking tick each server tick until it returns
 * true; any failed check throws IllegalStateException.
 */
package com.obrolio.stellarascent.world.oxygen;

import com.obrolio.stellarascent.StellarAscent;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class RopeHarnessValidation {
    /**
     * stage counts finished blocks (2 means done); ticks counts ticks within the current stage and
     * 0 triggers setup.
     */
    private static int stage, ticks;
    private static ServerPlayer player;
    private static SmartBlockEntity owner;
    private static RopeStrandHolderBehavior holder;
    private static double initial, paid;
    private static PlayerRopeStrand rope;

    public static boolean tick(ServerLevel level) {
        if (stage >= 2) return true;
        if (ticks == 0) {
            BlockPos pos = new BlockPos(1028, 455, 1028);
            Block block = stage == 0 ? AllBlocks.ROPE_PULLEY.get() : BuiltInRegistries.BLOCK.get(ResourceLocation.parse("simulated:rope_winch"));
            // An unknown id resolves to air, so this catches a missing winch registration.
            if (block == Blocks.AIR) throw new IllegalStateException("Winch not registered");
            level.setBlock(pos, block.defaultBlockState(), 3);
            // Assumes the placed block's entity is a SmartBlockEntity carrying a rope strand
            // holder behaviour; the kinetic cast below relies on it too.
            owner = (SmartBlockEntity) level.getBlockEntity(pos);
            holder = owner.getBehaviour(RopeStrandHolderBehavior.TYPE);
            player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("38d816fa-2cc7-4d6b-87ec-102030405060"), "[Rope Test]"));
            player.setPos(pos.getCenter().add(2, 0, 0));
            PlayerTethers.attach(player, pos);
            require(PlayerTethers.attached(player) && holder.getOwnedStrand() instanceof PlayerRopeStrand, "native player rope attached");
            rope = (PlayerRopeStrand) holder.getOwnedStrand();
            initial = length();
            var tag = new CompoundTag();
            holder.write(tag, level.registryAccess(), false);
            // Saving must write neither the strand nor the OwnStrand flag while the player is
            // attached.
            require(!tag.contains("Strand") && !tag.getBoolean("OwnStrand"), "live harness not saved as an orphan");
        }
        var source = (KineticBlockEntity) owner;
        // Ticks 0 to 14 spin at +32 and ticks 15 to 29 at -32.
        source.setSpeed(ticks < 15 ? 32F : -32F);
        source.tick();
        PlayerTethers.tick(new PlayerTickEvent.Post(player));
        // The increment makes this true after 15 forward ticks, when the payout is measured and
        // stored.
        if (++ticks == 15) {
            paid = length();
            require(paid > initial, "rotation pays out rope");
            require(rope.isActive(), "native rope physics activated");
        }
        // After 15 reverse ticks the rope must be shorter than the stored payout.
        if (ticks == 30) {
            require(length() < paid, "reverse rotation reels rope");
            player.setPos(owner.getBlockPos().getCenter().add(40, 0, 0));
            PlayerTethers.tick(new PlayerTickEvent.Post(player));
            // The player's mid-height point must be within the rope length plus 0.51 of the
            // attachment point after being moved 40 blocks away.
            require(player.position().add(0, player.getBbHeight() * .5, 0).distanceTo(holder.getAttachmentPoint()) <= length() + .51, "taut harness retains player");
            PlayerTethers.detach(player);
            require(!PlayerTethers.attached(player) && !holder.isAttached(), "clean release");
            level.setBlock(owner.getBlockPos(), Blocks.AIR.defaultBlockState(), 3);
            // Resetting ticks makes the next call run setup for the winch stage.
            stage++;
            ticks = 0;
            if (stage == 2) StellarAscent.LOGGER.info("ROPE HARNESS PASSED: Create pulley and Simulated winch; native physics, both rotation directions, player restraint, orphan-free save and release");
        }
        return stage >= 2;
    }
    /**
     * Extension plus the point count minus 2; for example, extension 3.5 with 6 points gives 7.5.
     */
    private static double length() { return rope.getExtension() + rope.getPoints().size() - 2; }
    private static void require(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
}
