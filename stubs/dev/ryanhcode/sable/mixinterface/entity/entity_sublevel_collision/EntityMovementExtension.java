// Plain stand-in for the host mod dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension: only what this project calls.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

public class EntityMovementExtension {
}
