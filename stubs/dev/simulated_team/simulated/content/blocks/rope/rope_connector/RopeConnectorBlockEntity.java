// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.rope.rope_connector.RopeConnectorBlockEntity: only what this project calls.
package dev.simulated_team.simulated.content.blocks.rope.rope_connector;

public class RopeConnectorBlockEntity {
}
