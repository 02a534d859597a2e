// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer: only what this project calls.
package dev.ryanhcode.sable.sublevel.storage.serialization;

public class SubLevelSerializer {
}
