// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlockEntity: only what this project calls.
package dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter;

public class LinkedTypewriterBlockEntity {
}
