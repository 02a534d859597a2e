/*
 * Runs a test-only server check, against the planet of the player's habitat, that block edits and
 * physics assembly leave the planet intact. The steps build on each other in a fixed order: native
 * edits must keep the mass, then an assembler next to terrain must refuse, then one above a single
 * stone block must produce a new ship, and the disassembly guard and the helper must accept that
 * ship but refuse the planet. Assembler members are reached by reflection on their names, and the
 * first failed check throws.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.CelestialProtection;
import com.simibubi.create.content.contraptions.AssemblyException;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.simulated_team.simulated.util.SimAssemblyHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

public final class HugeAssemblerValidation {
    public static void verify(ServerPlayer player) throws Exception {
        // Either system property enables the check; with neither set it refuses to run at all.
        if (!Boolean.getBoolean("stellarascent.hugeGameplayValidation")
                && !Boolean.getBoolean("stellarascent.hugeClientRepairs")) {
            throw new IllegalStateException("Test only");
        }
        ServerLevel level = player.serverLevel();
        var habitat = HugeWorldRuntime.habitat(player);
        ServerSubLevel planet = habitat.scene().body();
        // Works in the planet's local block space, 24 blocks above the player, so the test blocks
        // land in the planet's own grid.
        Vector3d local = planet.logicalPose().transformPositionInverse(
                new Vector3d(player.getX(), player.getY() + 24, player.getZ()));
        BlockPos pos = BlockPos.containing(local.x, local.y, local.z);
        double mass = planet.getSelfMassTracker().getMass();
        // An 8 by 8 square with three placements per cell gives the 192 native edits named in the
        // success log.
        for (int x = 0; x < 8; x++) for (int z = 0; z < 8; z++) {
            BlockPos p = pos.offset(x, 0, z);
            // Place and clear blocks; the planet's mass must come back unchanged.
            level.setBlock(p, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS, 0);
            level.setBlock(p, Blocks.SHORT_GRASS.defaultBlockState(), Block.UPDATE_CLIENTS, 0);
            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS, 0);
        }
        if (planet.isRemoved() || planet.getSelfMassTracker().getMass() != mass) {
            throw new IllegalStateException("Streamed palette edits corrupted native mass");
        }

        // The block registry is a defaulted registry, so an unknown id yields air rather than
        // null, which the next line checks for.
        Block block = BuiltInRegistries.BLOCK.get(
                ResourceLocation.parse("simulated:physics_assembler"));
        if (block == Blocks.AIR) throw new IllegalStateException("Missing installed physics assembler");
        BlockState assemblerState = block.defaultBlockState();
        level.setBlock(pos, assemblerState, Block.UPDATE_CLIENTS, 0);
        // The facing method is static and is invoked with a null receiver; the facing decides
        // which neighbour the assembler tries to take.
        Direction facing = (Direction) block.getClass()
                .getMethod("getStickyFacing", BlockState.class).invoke(null, assemblerState);

        // An assembler against planet terrain must refuse and leave the terrain in place.
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Twelve blocks along x keeps this ground assembler clear of the first assembler's cell
        // and its target.
        BlockPos groundAssembler = pos.offset(12, 0, 0);
        BlockPos groundTarget = groundAssembler.relative(facing);
        for (int y = 0; y < 8; y++) {
            level.setBlock(groundTarget.below(y), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS, 0);
        }
        level.setBlock(groundAssembler, assemblerState, Block.UPDATE_CLIENTS, 0);
        BlockEntity refused = level.getBlockEntity(groundAssembler);
        // The sub-level count is taken before assembling so that any new sub-level created by a
        // refused assembly is caught.
        int assembledCount = container.getAllSubLevels().size();
        refused.getClass().getMethod("assembleOrDisassemble").invoke(refused);
        if (container.getAllSubLevels().size() != assembledCount
                || level.getBlockEntity(groundAssembler) != refused || planet.isRemoved()) {
            throw new IllegalStateException("Ground assembly must be a no-op, preserving its assembler");
        }
        // The refusal reason is read from the block entity's private field, because the refusal
        // leaves no other trace.
        Field refusalField = refused.getClass().getDeclaredField("lastException");
        refusalField.setAccessible(true);
        Object groundException = refusalField.get(refused);
        if (!(groundException instanceof AssemblyException refusal)
                || !refusal.component.getString().contains("whole planet")) {
            throw new IllegalStateException("Missing ground refusal explanation");
        }
        for (int y = 0; y < 8; y++) if (!level.getBlockState(groundTarget.below(y)).is(Blocks.STONE)) {
            throw new IllegalStateException("Ground assembly removed terrain");
        }
        // Clears the ground setup before the main assembly so that only the single stone block
        // placed next is taken.
        level.setBlock(groundAssembler, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS, 0);
        for (int y = 0; y < 8; y++) {
            level.setBlock(groundTarget.below(y), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS, 0);
        }

        level.setBlock(pos.relative(facing), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS, 0);
        BlockEntity assembler = level.getBlockEntity(pos);
        if (assembler == null) throw new IllegalStateException("Missing assembler entity");

        // Records every existing id so that the sub-level created by this assembly can be told
        // apart afterwards.
        var existingIds = new HashSet<UUID>();
        for (ServerSubLevel existing : container.getAllSubLevels()) existingIds.add(existing.getUniqueId());
        assembler.getClass().getMethod("assembleOrDisassemble").invoke(assembler);
        ServerSubLevel ship = null;
        // If more than one new sub-level shows up, the last one found in the container is taken as
        // the ship.
        for (ServerSubLevel candidate : container.getAllSubLevels()) {
            if (candidate instanceof ServerSubLevel serverCandidate
                    && !existingIds.contains(candidate.getUniqueId())) ship = serverCandidate;
        }
        if (ship == null || ship.isRemoved() || CelestialProtection.protectedBody(ship)) {
            throw new IllegalStateException("Assembler on a planet did not produce a separate ordinary ship");
        }
        if (planet.isRemoved()) throw new IllegalStateException("Assembler removed parent planet");

        // The disassembly check must accept the new ship and refuse the planet.
        Method disassemblyGuard = assembler.getClass().getDeclaredMethod(
                "throwDisassemblyExceptions", ServerSubLevel.class);
        disassemblyGuard.setAccessible(true);
        // For the ship this must return normally; any exception here ends the check.
        disassemblyGuard.invoke(assembler, ship);
        try {
            disassemblyGuard.invoke(assembler, planet);
            // This throw is not an InvocationTargetException, so it passes the catch below and
            // fails the check.
            throw new IllegalStateException("Whole planet disassembly accepted");
        } catch (InvocationTargetException expected) {
            // Only a refusal that mentions the whole planet counts as expected; any other cause is
            // thrown again.
            if (!(expected.getCause() instanceof AssemblyException parentRefusal)
                    || !parentRefusal.component.getString().contains("whole planet")) throw expected;
        }

        // Disassembling the planet through the helper directly must also be a no-op.
        double before = planet.getMassTracker().getMass();
        SimAssemblyHelper.disassembleSubLevel(level, planet, pos, pos, Rotation.NONE, false);
        if (planet.isRemoved() || planet.getMassTracker().getMass() != before) {
            throw new IllegalStateException("Final celestial disassembly guard failed");
        }
        // Removes the test ship so the check leaves no extra sub-level behind.
        container.removeSubLevel(ship, SubLevelRemovalReason.REMOVED);
        StellarAscent.LOGGER.info("HUGE ASSEMBLER VALIDATION PASSED: 192 native block edits, child assembly on planet, mid-air disassembly check, explanatory planet refusal and final helper guard");
    }

    private HugeAssemblerValidation() {}
}
