// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher: only what this project calls.
package dev.ryanhcode.sable.sublevel.render.dispatcher;

public class VanillaSubLevelRenderDispatcher {
}
