/*
 * Declares one accessor returning a fastutil list of section render dispatcher render sections.
 */
package com.obrolio.stellarascent.client;

import it.unimi.dsi.fastutil.objects.ObjectList;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public interface NativeBlockEntitySections {
    ObjectList<SectionRenderDispatcher.RenderSection> stellarAscent$blockEntitySections();
}
