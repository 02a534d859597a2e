// Plain stand-in for the host mod net.createmod.catnip.render.SuperByteBuffer: only what this project calls.
package net.createmod.catnip.render;

public class SuperByteBuffer {
}
