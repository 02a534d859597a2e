package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.network.HugeShipFramePacket;

/**
 * Client ship state whose interpolation history can be cleared and resampled
 * from a frame packet.
 */
public interface ShipInterpolationReset {
    /**
     * Whether this ship state is driven by the frame packets.
     */
    boolean stellarAscent$managed();

    void stellarAscent$clear();

    void stellarAscent$sample(HugeShipFramePacket frame);
}
