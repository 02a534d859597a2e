/*
 * Exposes an electrical connector from an optional mod through the AutopilotWire interface: its
 * supporting block and the positions it connects to. @Pseudo lets this mixin be skipped when the
 * target class is absent.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.AutopilotWire;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

@Pseudo
@Mixin(targets = "org.antarcticgardens.cna.content.electricity.connector.AbstractElectricalConnector", remap = false)
public abstract class AutopilotWireMixin implements AutopilotWire {
    @Shadow protected Map<BlockPos, ?> connectorPositions;
    @Shadow public abstract BlockPos getSupportingBlockPos();

    @Override public BlockPos stellar$support() { return getSupportingBlockPos(); }
    /**
     * Returns an immutable copy of the map's keys, so callers cannot change the connector's own
     * map.
     */
    @Override public Set<BlockPos> stellar$connections() { return Set.copyOf(connectorPositions.keySet()); }
}
