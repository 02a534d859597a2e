// Plain stand-in for the host mod dev.simulated_team.simulated.content.physics_staff.PhysicsStaffItem: only what this project calls.
package dev.simulated_team.simulated.content.physics_staff;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/** The physics staff: grabs sub-levels within RANGE blocks. */
public class PhysicsStaffItem extends Item {
    public static final double RANGE = 64.0;

    public PhysicsStaffItem(Properties properties) { super(properties); }

    public static boolean isHolding(Player player) { return player.getMainHandItem().getItem() instanceof PhysicsStaffItem || player.getOffhandItem().getItem() instanceof PhysicsStaffItem; }
}
