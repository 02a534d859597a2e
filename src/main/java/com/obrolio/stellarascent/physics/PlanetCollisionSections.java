/*
 * Brings the Sable physics pipeline back in line with one planet chunk section after its voxels
 * change.
 */
package com.obrolio.stellarascent.physics;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Actual voxel changes must be reflected in the physics solid set.
 */
public final class PlanetCollisionSections {
    private PlanetCollisionSections() {
    }

    public static void replace(ServerSubLevel planet, LevelChunk chunk, int sectionY,
                               LevelChunkSection section) {
        PhysicsPipeline physics = SubLevelPhysicsSystem.require(planet.getLevel()).getPipeline();
        int x = chunk.getPos().x, z = chunk.getPos().z;
        // The old section is always dropped first, so its stale solids never remain. A section
        // that is now all air stays removed and is not added back empty.
        physics.handleChunkSectionRemoval(x, sectionY, z);
        if (!section.hasOnlyAir()) physics.handleChunkSectionAddition(section, x, sectionY, z, true);
    }
}
