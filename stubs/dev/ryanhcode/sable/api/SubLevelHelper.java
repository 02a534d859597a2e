// Plain stand-in for the host mod dev.ryanhcode.sable.api.SubLevelHelper: only what this project calls.
package dev.ryanhcode.sable.api;

public class SubLevelHelper {
}
