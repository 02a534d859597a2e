// Plain stand-in for the host mod dev.simulated_team.simulated.network.packets.UpdatePlayerUsingHandlePacket: only what this project calls.
package dev.simulated_team.simulated.network.packets;

public class UpdatePlayerUsingHandlePacket {
}
