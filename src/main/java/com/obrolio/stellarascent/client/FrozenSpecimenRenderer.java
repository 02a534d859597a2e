/*
 * Draws the organism encoded in a frozen specimen block entity's DNA by keeping a client-side
 * ProceduralAlienEntity per block entity and handing it to ProceduralAlienClient.renderFrozen with
 * the frame's pose, buffers and light. The entity is built from the DNA on first render and
 * rebuilt only when the stored DNA changes, so later frames reuse it.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.genetics.FrozenSpecimen;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/** Renders the procedural organism described by a frozen specimen's DNA. */
public final class FrozenSpecimenRenderer implements BlockEntityRenderer<FrozenSpecimen> {
    /**
     * Weak keys let a cached entity drop once its block entity is no longer referenced elsewhere.
     */
    private final Map<FrozenSpecimen, ProceduralAlienEntity> specimens = new WeakHashMap<>();

    public FrozenSpecimenRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(FrozenSpecimen be, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        if (be.getLevel() == null || !Genomes.valid(be.dna()))
            return;
        var e = specimens.get(be);
        if (e == null || !e.labGenome().equals(be.dna())) {
            e = ModEntities.PROCEDURAL_ALIEN.get().create(be.getLevel());
            e.applyDna(be.dna());
            specimens.put(be, e);
        }
        ProceduralAlienClient.renderFrozen(e, pose, buffers, light);
    }
}
