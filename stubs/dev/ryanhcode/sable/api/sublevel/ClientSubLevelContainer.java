// Plain stand-in for the host mod dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer: only what this project calls.
package dev.ryanhcode.sable.api.sublevel;

public class ClientSubLevelContainer {
}
