// Plain stand-in for the host mod org.antarcticgardens.cna.content.electricity.connector.ElectricalConnectorRenderer: only what this project calls.
package org.antarcticgardens.cna.content.electricity.connector;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/** Draws connectors and their wires; drawing does nothing here. */
public class ElectricalConnectorRenderer {
    public ElectricalConnectorRenderer(BlockEntityRendererProvider.Context context) {}

    /** The wire from a connector to the player's hand while a spool is bound to it. */
    public void renderHand(AbstractElectricalConnector connector, float partialTicks, PoseStack pose, MultiBufferSource buffers) {}
}
