// Plain stand-in for the host mod net.createmod.catnip.math.Pointing: only what this project calls.
package net.createmod.catnip.math;

public enum Pointing {
    UP, LEFT, DOWN, RIGHT
}
