// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.storage.region.SubLevelStorageFile: only what this project calls.
package dev.ryanhcode.sable.sublevel.storage.region;

public class SubLevelStorageFile {
}
