// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel: only what this project calls.
package dev.ryanhcode.sable.sublevel.storage;

public class HoldingSubLevel {
}
