// Plain stand-in for the host mod dev.ryanhcode.sable.mixinterface.sublevel_render.vanilla.RenderSectionExtension: only what this project calls.
package dev.ryanhcode.sable.mixinterface.sublevel_render.vanilla;

public class RenderSectionExtension {
}
