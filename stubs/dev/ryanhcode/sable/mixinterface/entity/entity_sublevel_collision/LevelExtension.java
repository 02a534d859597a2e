// Plain stand-in for the host mod dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.LevelExtension: only what this project calls.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

import dev.ryanhcode.sable.api.math.LevelReusedVectors;

/** What the host adds to every level: its scratch vectors for collision. */
public interface LevelExtension {
    LevelReusedVectors sable$getJOMLSink();
}
