// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientRopePoint: only what this project calls.
package dev.simulated_team.simulated.content.blocks.rope.strand.client;

public class ClientRopePoint {
    public static class Snapshot {}
}
