// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.util.AbstractDirectionalAxisBlock: only what this project calls.
package dev.simulated_team.simulated.content.blocks.util;

public class AbstractDirectionalAxisBlock {
}
