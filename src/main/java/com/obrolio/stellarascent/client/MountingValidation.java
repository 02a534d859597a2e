/*
 * Checks six mountable devices. verify gives the player a Create wrench and walks every
 * orientation the wrench can reach. It checks the facing for each clicked face on placement, then
 * places each block for real, rotates it and picks it up. models, on the client, checks that every
 * state has a real model. All failures throw IllegalStateException through require.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.MountableDeviceBlock;
import com.obrolio.stellarascent.world.StellarBeaconBlockEntity;
import com.obrolio.stellarascent.world.navigation.NavigationControls;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.joml.Vector3f;

final class MountingValidation {
    static List<Block> blocks() { return List.of(ModBlocks.STELLAR_BEACON.get(), ModBlocks.ASTRAL_FLIGHT_ASSIST.get(), ModBlocks.FLIGHT_BRAKE.get(), ModBlocks.STELLAR_PORTAL.get(), ModBlocks.SATELLITE.get(), ModBlocks.ASTEROID_SURVEYOR.get()); }

    static void verify(ServerPlayer p, BlockPos at) {
        var level = p.serverLevel(); var saved = p.getMainHandItem();
        var wrench = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("create:wrench"))); p.setItemInHand(InteractionHand.MAIN_HAND, wrench); p.setShiftKeyDown(false);
        for (var block : blocks()) {
            // Breadth-first walk from the default state, queuing the wrench rotation about every
            // face; seen stops revisits and collects each reachable orientation.
            var mount = (IWrenchable) block; var seen = new HashSet<BlockState>(); var queue = new ArrayDeque<BlockState>(); queue.add(block.defaultBlockState());
            while (!queue.isEmpty()) {
                var state = queue.remove(); if (!seen.add(state)) continue;
                var front = state.getValue(BlockStateProperties.FACING); var q = MountableDeviceBlock.rotation(state, block == ModBlocks.STELLAR_BEACON.get());
                // The rotation quaternion must carry the model axis onto the FACING direction
                // within 1e-5. That axis is up for the beacon and -Z for the others.
                var direction = q.transform(block == ModBlocks.STELLAR_BEACON.get() ? new Vector3f(0, 1, 0) : new Vector3f(0, 0, -1)); require(direction.distance(front.step()) < 1.0e-5, "Effect/model axis mismatch");
                for (var face : Direction.values()) queue.add(mount.getRotatedBlockState(state, face));
            }
            // Each block needs exactly 24 reachable orientations, 144 over all six.
            require(seen.size() == 24, "Missing mounting orientation for " + block);
            for (var face : Direction.values()) {
                var hit = new BlockHitResult(Vec3.atCenterOf(at), face, at, false); var ctx = new UseOnContext(p, InteractionHand.MAIN_HAND, hit);
                // When placed on a top face, the flight assist, portal, surveyor and brake face
                // opposite the player's horizontal direction; any other clicked face, and every
                // face for beacon and satellite, sets FACING to that face.
                require(block.getStateForPlacement(new BlockPlaceContext(ctx)).getValue(BlockStateProperties.FACING) == (block == ModBlocks.ASTRAL_FLIGHT_ASSIST.get() || block == ModBlocks.STELLAR_PORTAL.get() || block == ModBlocks.ASTEROID_SURVEYOR.get() || block == ModBlocks.FLIGHT_BRAKE.get() ? face == Direction.UP ? p.getDirection().getOpposite() : face : face), "Placement ignores clicked face / upright desk placement");
            }
            level.setBlock(at, block.defaultBlockState(), 3); var be = level.getBlockEntity(at); require(be != null, "Missing block entity");
            if (be instanceof StellarBeaconBlockEntity beacon) { beacon.rename("Rotated Home"); beacon.refreshPower(); }
            var hit = new BlockHitResult(Vec3.atCenterOf(at), Direction.EAST, at, false); var ctx = new UseOnContext(p, InteractionHand.MAIN_HAND, hit);
            // A wrench right-click must pass through NavigationControls without being cancelled.
            var event = new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, at, hit); NavigationControls.click(event); require(!event.isCanceled(), "Menu intercepted wrench");
            // Rotating must change the state but keep the same block entity object.
            var before = level.getBlockState(at); wrench.getItem().useOn(ctx); require(!level.getBlockState(at).equals(before) && level.getBlockEntity(at) == be, "Wrench reset block entity or failed to rotate");
            if (be instanceof StellarBeaconBlockEntity beacon) require(beacon.name().equals("Rotated Home") && !beacon.active(), "Rotation lost beacon settings");
            // Sneak-wrenching must leave air and put the block's item in the inventory.
            p.setShiftKeyDown(true); wrench.getItem().useOn(ctx); p.setShiftKeyDown(false); require(level.getBlockState(at).isAir(), "Sneak wrench failed");
            var returned = p.getInventory().items.stream().filter(s -> s.is(block.asItem())).findFirst().orElse(null); require(returned != null, "Wrench did not return item");
            // The beacon's item must keep its name and an inactive flag in block entity data.
            if (block == ModBlocks.STELLAR_BEACON.get()) { var data = returned.get(DataComponents.BLOCK_ENTITY_DATA); require(data != null && data.copyTag().getString("Name").equals("Rotated Home") && !data.copyTag().getBoolean("Active"), "Pickup lost beacon settings"); }
        }
        // The held item is restored only when every check passed.
        p.setItemInHand(InteractionHand.MAIN_HAND, saved);
        StellarAscent.LOGGER.info("MOUNTING PASSED: six devices, 144 orientations, real wrench rotate/pickup, placement and saved beacon settings");
    }

    /**
     * Each possible state needs a model other than the missing model, with a particle texture in
     * the stellarascent namespace.
     */
    static void models(Minecraft mc) { for (var block : blocks()) for (var state : block.getStateDefinition().getPossibleStates()) { var model = mc.getBlockRenderer().getBlockModel(state); require(model != mc.getModelManager().getMissingModel(), "Missing orientation model " + state); require(model.getParticleIcon().contents().name().getNamespace().equals("stellarascent"), "Missing orientation texture " + state); } }
    private static void require(boolean valid, String reason) { if (!valid) throw new IllegalStateException(reason); }
}
