// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer: only what this project calls.
package dev.ryanhcode.sable.sublevel.storage.holding;

public class GlobalSavedSubLevelPointer {
}
