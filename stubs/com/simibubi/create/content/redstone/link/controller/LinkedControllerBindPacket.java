// Plain stand-in for the host mod com.simibubi.create.content.redstone.link.controller.LinkedControllerBindPacket: only what this project calls.
package com.simibubi.create.content.redstone.link.controller;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The client binds a controller button to the frequencies of the link at a position. */
public record LinkedControllerBindPacket(int button, BlockPos linkLocation) implements CustomPacketPayload {
    public static final Type<LinkedControllerBindPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create", "linked_controller_bind"));

    @Override public Type<LinkedControllerBindPacket> type() { return TYPE; }
}
