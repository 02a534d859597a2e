// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.render.SubLevelRenderData: only what this project calls.
package dev.ryanhcode.sable.sublevel.render;

/** What a client sub-level keeps for drawing its sections. */
public interface SubLevelRenderData {
    void setDirty(int sectionX, int sectionY, int sectionZ, boolean mainThread);
    boolean isSectionCompiled(int sectionX, int sectionY, int sectionZ);
}
