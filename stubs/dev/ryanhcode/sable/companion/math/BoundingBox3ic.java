// Plain stand-in for the host mod dev.ryanhcode.sable.companion.math.BoundingBox3ic: only what this project calls.
package dev.ryanhcode.sable.companion.math;

public class BoundingBox3ic {
}
