// Plain stand-in for the host mod dev.ryanhcode.sable.mixinhelpers.sublevel_render.vanilla.VanillaSubLevelBlockEntityRenderer: only what this project calls.
package dev.ryanhcode.sable.mixinhelpers.sublevel_render.vanilla;

public class VanillaSubLevelBlockEntityRenderer {
}
