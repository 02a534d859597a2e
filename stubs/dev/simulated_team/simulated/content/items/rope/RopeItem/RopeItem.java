// Plain stand-in for the host mod dev.simulated_team.simulated.content.items.rope.RopeItem.RopeItem: only what this project calls.
package dev.simulated_team.simulated.content.items.rope.RopeItem;

public class RopeItem {
}
