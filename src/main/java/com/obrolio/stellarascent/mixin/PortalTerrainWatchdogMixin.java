/*
 * Hooks the start of the portal mod's sub-level render watchdog refresh and cancels that refresh
 * for bodies whose terrain meshes should stay as they are. The mixin is marked pseudo, so it
 * applies only when that target class is present.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientHugeWorld;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "qouteall.imm_ptl.core.compat.sable_integration.IPShipRenderWatchdog", remap = false)
public abstract class PortalTerrainWatchdogMixin {
    @Inject(method = "refresh", at = @At("HEAD"), cancellable = true)
    private static void stellarAscent$keepTerrainMeshes(SubLevelContainer container, ClientSubLevel body,
                                                        int x, int z, String reason, CallbackInfo ci) {
        String name = body.getName();
        // The huge-world body and any body whose name starts with the streamed-surface prefix are
        // always skipped. A body with a null name does not match here and falls through to the
        // next check.
        if (body == ClientHugeWorld.body()
                || name != null && name.startsWith("Stellar Ascent streamed surface ")) {
            ci.cancel();
        }
        // Any other body also skips a scheduled refresh once it has chunked render data whose
        // sections are all compiled. The non-empty check matters because allMatch is true on an
        // empty list.
        if ("scheduled".equals(reason)
                && body.getRenderData() instanceof VanillaChunkedSubLevelRenderData data
                && !data.allRenderSections().isEmpty()
                && data.allRenderSections().stream().allMatch(section
                ->
                section.getCompiled() != SectionRenderDispatcher.CompiledSection.UNCOMPILED)) {
            ci.cancel();
        }
    }
}
