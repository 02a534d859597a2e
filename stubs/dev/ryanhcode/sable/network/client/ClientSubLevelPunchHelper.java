// Plain stand-in for the host mod dev.ryanhcode.sable.network.client.ClientSubLevelPunchHelper: only what this project calls.
package dev.ryanhcode.sable.network.client;

public class ClientSubLevelPunchHelper {
}
