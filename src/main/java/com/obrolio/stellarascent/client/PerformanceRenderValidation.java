/*
 * Checks, tick by tick, that the native block entity render index follows terrain compilation on a
 * huge-world body. A chest is placed through the integrated server and must appear in the compiled
 * sections and in the index; it is then removed and must disappear from both. tick is polled from
 * the client and returns true only when every stage has passed. Server lambdas and client stages
 * hand off through the volatile edited and failure fields, and the run fails after 20 seconds.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

final class PerformanceRenderValidation {
    /**
     * 0 before the edit, 1 while waiting for the chest to compile, 2 while waiting for its
     * removal.
     */
    private static int stage;
    private static long started;
    private static BlockPos at;
    private static BlockState original;
    private static BlockState originalAbove;
    /**
     * Set by the server thread once its edit is applied, and cleared by the client when it moves
     * to the next stage, so each stage waits for its own edit.
     */
    private static volatile boolean edited;
    /**
     * Holds an exception from a server lambda so that it is rethrown on the client thread at the
     * next tick.
     */
    private static volatile Throwable failure;

    static boolean tick(final Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Block entity render index", failure);
        // The first call starts the clock. 20_000_000_000 ns is 20 seconds, and the timeout
        // message reports the stage that was reached.
        if (started == 0L) started = System.nanoTime();
        if (System.nanoTime() - started > 20_000_000_000L) {
            throw new IllegalStateException("Native block entity index did not follow the compiler: stage=" + stage);
        }
        final ClientSubLevel body = ClientHugeWorld.body();
        // Without a body yet, the tick just waits, still counting toward the timeout.
        if (body == null) return false;
        if (!(body.getRenderData() instanceof VanillaChunkedSubLevelRenderData data)) {
            throw new IllegalStateException("Missing native terrain rendering backend");
        }
        if (stage == 0) {
            stage = 1;
            // The player position is mapped into the body's local space and offset by 2 on each
            // axis, so the block position is expressed in the body's coordinates.
            final Vector3d localPos = body.renderPose().transformPositionInverse(
                    new Vector3d(mc.player.getX(), mc.player.getY(), mc.player.getZ()));
            at = BlockPos.containing(localPos.x + 2.0D, localPos.y + 2.0D, localPos.z + 2.0D);
            final UUID id = body.getUniqueId();
            // The edit runs on the server thread. The original states are saved before writing so
            // stage 1 can restore both blocks, and flag 3 on setBlock updates neighbours and sends
            // the change to clients.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    final SubLevel nativeBody = SubLevelContainer.getContainer(
                            mc.getSingleplayerServer().overworld()).getSubLevel(id);
                    // A missing server body is reported through failure, so the client thread
                    // rethrows it.
                    if (nativeBody == null) throw new IllegalStateException("Missing server terrain plot");
                    final var level = mc.getSingleplayerServer().overworld();
                    original = level.getBlockState(at);
                    originalAbove = level.getBlockState(at.above());
                    level.setBlock(at.above(), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3);
                    level.setBlock(at, net.minecraft.world.level.block.Blocks.CHEST.defaultBlockState(), 3);
                    edited = true;
                } catch (Throwable error) {
                    failure = error;
                }
            });
            return false;
        }
        // The stage waits until some compiled section holds a block entity at the chest position,
        // and only then must the index hold it too. A compile delay is waited out, but an index
        // that missed the compiled chest fails at once.
        if (stage == 1 && edited) {
            final boolean compiled = data.allRenderSections().stream()
                    .anyMatch(section -> section.getCompiled().getRenderableBlockEntities().stream()
                            .anyMatch(entity -> entity.getBlockPos().equals(at)));
            if (!compiled) return false;
            final boolean indexed = ((NativeBlockEntitySections) data).stellarAscent$blockEntitySections().stream()
                    .anyMatch(section -> section.getCompiled().getRenderableBlockEntities().stream()
                            .anyMatch(entity -> entity.getBlockPos().equals(at)));
            if (!indexed) throw new IllegalStateException("Compiled chest missing from render index");
            NativeColumnGeometry.validateReadyIndex();
            NativeOcclusionValidation.validate();
            stage = 2;
            edited = false;
            // Restores both original states on the server, starting with the block above.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    mc.getSingleplayerServer().overworld().setBlock(at.above(), originalAbove, 3);
                    mc.getSingleplayerServer().overworld().setBlock(at, original, 3);
                    edited = true;
                } catch (Throwable error) {
                    failure = error;
                }
            });
            return false;
        }
        if (stage == 2 && edited) {
            // Removal is waited for first in the client level and then in the compiled sections,
            // before the index is required to have dropped the chest.
            if (mc.level.getBlockState(at).is(net.minecraft.world.level.block.Blocks.CHEST)) return false;
            final boolean compiled = data.allRenderSections().stream()
                    .anyMatch(section -> section.getCompiled().getRenderableBlockEntities().stream()
                            .anyMatch(entity -> entity.getBlockPos().equals(at)));
            if (compiled) return false;
            final boolean indexed = ((NativeBlockEntitySections) data).stellarAscent$blockEntitySections().stream()
                    .anyMatch(section -> section.getCompiled().getRenderableBlockEntities().stream()
                            .anyMatch(entity -> entity.getBlockPos().equals(at)));
            if (indexed) throw new IllegalStateException("Removed chest retained in render index");
            NativeColumnGeometry.validateReadyIndex();
            NativeOcclusionValidation.validate();
            // The resize counter must be above zero after both edits, which shows the resize path
            // ran at least once.
            if (NativeTerrainBatches.resizedUpdates == 0L) {
                throw new IllegalStateException("Native arena resize path was not exercised");
            }
            StellarAscent.LOGGER.info(
                    "NATIVE ARENA RESIZE GPU PASSED: {} mesh replacements reuse existing spans; growth/removal terrain and water match reference draws",
                    NativeTerrainBatches.resizedUpdates);
            StellarAscent.LOGGER.info("NATIVE BLOCK ENTITY INDEX PASSED: real chest appears after compilation and disappears after removal");
            return true;
        }
        return false;
    }

    private PerformanceRenderValidation() { }
}
