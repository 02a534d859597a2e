// Plain stand-in for the host mod com.simibubi.create.content.redstone.link.controller.LinkedControllerInputPacket: only what this project calls.
package com.simibubi.create.content.redstone.link.controller;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import java.util.Collection;

/** The client pressed or released controller buttons (by index). */
public record LinkedControllerInputPacket(Collection<Integer> activatedButtons, boolean press) implements CustomPacketPayload {
    public static final Type<LinkedControllerInputPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create", "linked_controller_input"));

    @Override public Type<LinkedControllerInputPacket> type() { return TYPE; }
}
