// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.mass.MassData: only what this project calls.
package dev.ryanhcode.sable.api.physics.mass;

public interface MassData {
}
