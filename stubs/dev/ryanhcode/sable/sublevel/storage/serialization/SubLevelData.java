// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData: only what this project calls.
package dev.ryanhcode.sable.sublevel.storage.serialization;

public class SubLevelData {
}
