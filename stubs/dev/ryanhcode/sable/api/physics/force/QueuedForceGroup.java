// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.force.QueuedForceGroup: only what this project calls.
package dev.ryanhcode.sable.api.physics.force;

public class QueuedForceGroup {
}
