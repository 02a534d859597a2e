// Plain stand-in for the host mod dev.ryanhcode.sable.api.sublevel.SubLevelContainer: only what this project calls.
package dev.ryanhcode.sable.api.sublevel;

public class SubLevelContainer {
}
