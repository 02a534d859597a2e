// Plain stand-in for the host mod dev.ryanhcode.sable.mixinterface.sublevel_render.vanilla.RenderSectionExtension: only what this project calls.
package dev.ryanhcode.sable.mixinterface.sublevel_render.vanilla;

/** What the host adds to every render section: whether it listens for block changes. */
public interface RenderSectionExtension {
    void sable$setListening(boolean listening);
}
