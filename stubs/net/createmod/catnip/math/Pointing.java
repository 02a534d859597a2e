// Plain stand-in for the host mod net.createmod.catnip.math.Pointing: only what this project calls.
package net.createmod.catnip.math;

public class Pointing {
    public static class DOWN {}
}
