// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem: only what this project calls.
package dev.ryanhcode.sable.sublevel.system;

public class SubLevelPhysicsSystem {
}
