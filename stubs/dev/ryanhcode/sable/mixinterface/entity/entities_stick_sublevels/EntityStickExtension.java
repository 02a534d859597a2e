// Plain stand-in for the host mod dev.ryanhcode.sable.mixinterface.entity.entities_stick_sublevels.EntityStickExtension: only what this project calls.
package dev.ryanhcode.sable.mixinterface.entity.entities_stick_sublevels;

public class EntityStickExtension {
}
