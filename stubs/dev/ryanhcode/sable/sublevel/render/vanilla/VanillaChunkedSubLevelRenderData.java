// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData: only what this project calls.
package dev.ryanhcode.sable.sublevel.render.vanilla;

public class VanillaChunkedSubLevelRenderData {
}
