// Plain stand-in for the host mod dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.LevelExtension: only what this project calls.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

public class LevelExtension {
}
