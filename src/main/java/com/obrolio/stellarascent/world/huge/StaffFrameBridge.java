package com.obrolio.stellarascent.world.huge;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import org.joml.Quaterniondc;

public interface StaffFrameBridge {
    /// Whether the given ship is being dragged; false unless overridden.
    default boolean stellarAscent$drags(UUID ship) { return false; }

    /**
     * Called when a ship's frame rotates so the implementation can rotate its staff state by the
     * same amount.
     */
    void stellarAscent$rebaseStaff(ServerSubLevel ship, Quaterniondc rotation);
}
