// Plain stand-in for the host mod dev.ryanhcode.sable.companion.math.JOMLConversion: only what this project calls.
package dev.ryanhcode.sable.companion.math;

public class JOMLConversion {
}
