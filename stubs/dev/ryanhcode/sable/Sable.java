// Plain stand-in for the host mod dev.ryanhcode.sable.Sable: only what this project calls.
package dev.ryanhcode.sable;

public class Sable {
    public static final ActiveSableCompanion HELPER = new ActiveSableCompanion();
}
