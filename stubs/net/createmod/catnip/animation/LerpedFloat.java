// Plain stand-in for the host mod net.createmod.catnip.animation.LerpedFloat: only what this project calls.
package net.createmod.catnip.animation;

public class LerpedFloat {
}
