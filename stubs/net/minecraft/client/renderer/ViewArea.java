// Plain stand-in for Minecraft's net.minecraft.client.renderer.ViewArea: only what this project calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.world.level.Level;

/** The sections within view distance and which of them need compiling. */
public class ViewArea {
    protected final LevelRenderer levelRenderer;
    protected final Level level;
    protected int sectionGridSizeY;
    protected int sectionGridSizeX;
    protected int sectionGridSizeZ;
    private int viewDistance;
    public SectionRenderDispatcher.RenderSection[] sections;

    public ViewArea(SectionRenderDispatcher dispatcher, Level level, int viewDistance, LevelRenderer levelRenderer) {
        this.levelRenderer = levelRenderer;
        this.level = level;
        setViewDistance(viewDistance);
        sections = new SectionRenderDispatcher.RenderSection[sectionGridSizeX * sectionGridSizeY * sectionGridSizeZ];
        // Every section is made at 0,0,0 and never moved here, whereas the game places each at its
        // own grid position and moves them as the camera moves.
        for (int i = 0; i < sections.length; i++) sections[i] = new SectionRenderDispatcher.RenderSection(dispatcher, i, 0, 0, 0);
    }

    protected void setViewDistance(int viewDistance) {
        this.viewDistance = viewDistance;
        int grid = viewDistance * 2 + 1;
        sectionGridSizeX = grid; sectionGridSizeY = level.getSectionsCount(); sectionGridSizeZ = grid;
    }

    public void setDirty(int sectionX, int sectionY, int sectionZ, boolean reRenderOnMainThread) {
        int x = Math.floorMod(sectionX, sectionGridSizeX), y = sectionY - level.getMinSection(), z = Math.floorMod(sectionZ, sectionGridSizeZ);
        if (y < 0 || y >= sectionGridSizeY) return;
        sections[(z * sectionGridSizeY + y) * sectionGridSizeX + x].setDirty(reRenderOnMainThread);
    }
}
