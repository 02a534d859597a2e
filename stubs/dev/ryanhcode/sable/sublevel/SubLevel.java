// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.SubLevel: only what this project calls.
package dev.ryanhcode.sable.sublevel;

public class SubLevel {
}
