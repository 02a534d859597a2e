/*
 * Checks that a stellar portal projector whose block is removed and set again, then given its
 * saved data back, keeps its gateway link open after 40 ticks of power and gateway ticking. Two
 * wire block entities pointing at each other stand east of the projector, and the first names the
 * projector's position as its support. The level comes from the launcher's server, prepared with
 * the huge-world start event.
 */
package com.obrolio.stellarascent.world.portal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrolio.stellarascent.physics.AutopilotWire;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;

import java.nio.file.Files;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.loading.ModLauncher;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

import org.junit.jupiter.api.Test;

/** A projector removed and replaced within the gateways' grace keeps its link. */
class ProjectorGraceTest {
    /** One end of a wire pair; the first end supports the projector. */
    private static final class Wire extends BlockEntity implements AutopilotWire {
        private final BlockPos support, peer;

        Wire(ServerLevel level, BlockPos pos, BlockPos support, BlockPos peer) {
            super(ModBlocks.STELLAR_PORTAL_ENTITY.get(), pos, Blocks.AIR.defaultBlockState());
            this.support = support;
            this.peer = peer;
            // The test keeps no reference to the wires; each is handed to the level in its
            // constructor.
            level.setBlockEntity(this);
        }

        @Override public BlockPos stellar$support() { return support; }
        @Override public Set<BlockPos> stellar$connections() { return Set.of(peer); }
    }

    /** A fresh huge-world overworld, made by the start's own server. */
    private static ServerLevel overworld() throws Exception {
        ModLauncher.bootstrap();
        MinecraftServer server = ModLauncher.createServer(Files.createTempDirectory("stellarascent-grace"));
        HugeWorldFormat.starting(new ServerAboutToStartEvent(server));
        return server.overworld();
    }

    @Test
    void aProjectorReplacedWithinTheGraceKeepsItsLink() throws Exception {
        ServerLevel level = overworld();
        BlockPos pos = new BlockPos(0, 80, 0);
        new Wire(level, pos.east(), pos, pos.east(2));
        new Wire(level, pos.east(2), pos.east(2), pos.east());
        level.setBlock(pos, ModBlocks.STELLAR_PORTAL.get().defaultBlockState(), 3);
        StellarPortalBlockEntity projector = (StellarPortalBlockEntity) level.getBlockEntity(pos);
        UUID id = projector.identity();
        // Gives the gateway store an empty link record under the projector's identity. The final
        // check asks about this same id.
        StellarGateways.Store.get(level).links.put(id, new CompoundTag());
        // Taken before removal so the replacement can load the old projector's data.
        CompoundTag saved = projector.saveWithFullMetadata(level.registryAccess());

        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(pos, ModBlocks.STELLAR_PORTAL.get().defaultBlockState(), 3);
        StellarPortalBlockEntity replacement = (StellarPortalBlockEntity) level.getBlockEntity(pos);
        // The replacement is a fresh block entity. The check at the end still uses the old id, so
        // it passes only if the link holds under that id.
        replacement.loadWithComponents(saved, level.registryAccess());
        // Each of 40 ticks feeds one energy unit to the replacement, ticks the level and then the
        // gateways.
        for (int tick = 0; tick < 40; tick++) {
            replacement.power.receiveEnergy(1, false);
            level.tick(() -> true);
            StellarGateways.tick(level);
        }
        assertTrue(StellarGateways.isOpen(level, id));
    }
}
