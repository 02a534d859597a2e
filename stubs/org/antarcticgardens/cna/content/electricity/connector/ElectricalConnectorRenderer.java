// Plain stand-in for the host mod org.antarcticgardens.cna.content.electricity.connector.ElectricalConnectorRenderer: only what this project calls.
package org.antarcticgardens.cna.content.electricity.connector;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import org.antarcticgardens.cna.content.electricity.wire.WireType;

import java.util.Map;

/** Draws connectors and their wires; drawing does nothing here. */
public class ElectricalConnectorRenderer implements BlockEntityRenderer<AbstractElectricalConnector> {
    public ElectricalConnectorRenderer(BlockEntityRendererProvider.Context context) {}

    /** Each wire once, from its end at the lower position, then the wire to the player's hand. */
    @Override
    public void render(AbstractElectricalConnector connector, float partialTicks, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        for (Map.Entry<BlockPos, WireType> wire : connector.connectorPositions.entrySet())
            if (connector.getBlockPos().compareTo(wire.getKey()) < 0)
                renderConnection(connector.getBlockPos(), wire.getKey(), wire.getValue(), pose, buffers, connector.getLevel());
        renderHand(connector, partialTicks, pose, buffers);
    }

    /** One wire between two connectors. */
    public void renderConnection(BlockPos from, BlockPos to, WireType wire, PoseStack pose, MultiBufferSource buffers, Level level) {}

    /** The wire from a connector to the player's hand while a spool is bound to it. */
    public void renderHand(AbstractElectricalConnector connector, float partialTicks, PoseStack pose, MultiBufferSource buffers) {}
}
