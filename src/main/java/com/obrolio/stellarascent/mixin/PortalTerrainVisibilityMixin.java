/*
 * Filters the sub-levels given to the render dispatcher's section-layer, after-sections and
 * block-entity passes, so those passes draw only bodies that both ClientHugeWorld and
 * HugeShipFrames report as visible.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.obrolio.stellarascent.client.HugeShipFrames;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher;

import java.util.ArrayList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = VanillaSubLevelRenderDispatcher.class, remap = false)
public abstract class PortalTerrainVisibilityMixin {
    @ModifyVariable(method = {"renderSectionLayer", "renderAfterSections", "renderBlockEntities"}, at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Iterable<ClientSubLevel> stellarAscent$viewTerrain(Iterable<ClientSubLevel> bodies) {
        ArrayList<ClientSubLevel> visible = new ArrayList<>();
        for (ClientSubLevel body : bodies) {
            // A body is kept only when both checks pass for its unique id. A new list is built on
            // each call and the incoming iterable is only read.
            if (ClientHugeWorld.visibleTerrain(body.getUniqueId())
                    && HugeShipFrames.visible(body.getUniqueId())) {
                visible.add(body);
            }
        }
        return visible;
    }
}
