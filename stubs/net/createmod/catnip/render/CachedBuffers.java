// Plain stand-in for the host mod net.createmod.catnip.render.CachedBuffers: only what this project calls.
package net.createmod.catnip.render;

public class CachedBuffers {
}
