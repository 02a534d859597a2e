// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterRenderer: only what this project calls.
package dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter;

/** Draws typewriters; drawing does nothing here. */
public class LinkedTypewriterRenderer {
}
