// Plain stand-in for the host mod com.simibubi.create.content.redstone.link.IRedstoneLinkable: only what this project calls.
package com.simibubi.create.content.redstone.link;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;

/** A member of a redstone link network: it sends a strength, may listen, and has a frequency pair. */
public interface IRedstoneLinkable {
    int getTransmittedStrength();
    void setReceivedStrength(int power);
    boolean isListening();
    boolean isAlive();
    Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey();
    BlockPos getLocation();
}
