/*
 * Reports, for one render data object, its farthest drawn chunk, visible section count and visible
 * section meshes.
 */
package com.obrolio.stellarascent.client;

import java.util.Collection;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public interface NativeDistanceDiagnostics {
   int stellarAscent$farthestVisibleChunk();

   int stellarAscent$visibleSections();

   Collection<SectionRenderDispatcher.RenderSection> stellarAscent$visibleMeshes();
}
