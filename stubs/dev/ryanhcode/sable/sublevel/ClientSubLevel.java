// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.ClientSubLevel: only what this project calls.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import java.util.UUID;

public class ClientSubLevel extends SubLevel {
    private final ClientLevelPlot plot;
    private final Pose3d renderPose;
    private final SubLevelSnapshotInterpolator interpolator = new SubLevelSnapshotInterpolator();
    private SubLevelRenderData renderData;
    /** The partial tick that renderPose was last computed for. */
    private float lastRenderPosePartialTick;

    public ClientSubLevel(ClientLevel level, UUID uniqueId, Pose3dc pose, ClientLevelPlot plot) {
        super(level, uniqueId, pose);
        this.plot = plot;
        this.renderPose = new Pose3d(pose);
        var dispatcher = Minecraft.getInstance() == null ? null : Minecraft.getInstance().levelRenderer.getSectionRenderDispatcher();
        if (dispatcher != null) this.renderData = new VanillaChunkedSubLevelRenderData(this, dispatcher);
    }

    @Override public ClientLevel getLevel() { return (ClientLevel) super.getLevel(); }
    @Override public ClientLevelPlot getPlot() { return plot; }

    /** The pose last computed for drawing. */
    public Pose3dc renderPose() { return renderPose; }
    /** The pose between the last and the current logical pose at the given part of a tick. */
    public Pose3dc renderPose(float partialTick) { return lastPose().lerp(logicalPose(), partialTick, renderPose); }

    public SubLevelSnapshotInterpolator getInterpolator() { return interpolator; }
    public SubLevelRenderData getRenderData() { return renderData; }
    public void forceUpdateBounds() { updateBoundingBox(); }
    /** The sky light that reaches a sub-level: full sky light less the level's darkening by time and weather. */
    public int computeSubLevelSkyLight(Pose3dc pose) { return Math.max(0, 15 - getLevel().getSkyDarken()); }
}
