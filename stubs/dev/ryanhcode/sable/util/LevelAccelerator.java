// Plain stand-in for the host mod dev.ryanhcode.sable.util.LevelAccelerator: only what this project calls.
package dev.ryanhcode.sable.util;

public class LevelAccelerator {
}
