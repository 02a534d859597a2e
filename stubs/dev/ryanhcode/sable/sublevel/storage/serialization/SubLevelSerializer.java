// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer: only what this project calls.
package dev.ryanhcode.sable.sublevel.storage.serialization;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import org.joml.Quaterniond;
import org.joml.Vector3d;

import java.util.List;

/** Writes a sub-level's id, plot, pose, name and user data to a tag, and loads it back. */
public class SubLevelSerializer {
    public static SubLevelData toData(ServerSubLevel subLevel, List<?> extra) {
        CompoundTag tag = new CompoundTag(), plot = new CompoundTag(), pose = new CompoundTag();
        plot.putInt("plot_x", subLevel.getPlot().getPlotX());
        plot.putInt("plot_z", subLevel.getPlot().getPlotZ());
        tag.put("plot", plot);
        Pose3d p = subLevel.logicalPose();
        pose.putDouble("x", p.position().x); pose.putDouble("y", p.position().y); pose.putDouble("z", p.position().z);
        pose.putDouble("qx", p.orientation().x); pose.putDouble("qy", p.orientation().y); pose.putDouble("qz", p.orientation().z); pose.putDouble("qw", p.orientation().w);
        tag.put("pose", pose);
        tag.putUUID("uuid", subLevel.getUniqueId());
        if (subLevel.getName() != null) tag.putString("name", subLevel.getName());
        if (subLevel.getUserDataTag() != null) tag.put("user_data", subLevel.getUserDataTag().copy());
        return new SubLevelData(subLevel.getUniqueId(), tag);
    }

    /** The live sub-level with the saved id, or a new one made from the saved pose, name and user data. */
    public static ServerSubLevel fullyLoad(ServerLevel level, SubLevelData data) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        ServerSubLevel live = container.getSubLevel(data.uuid());
        if (live != null && !live.isRemoved()) return live;
        CompoundTag tag = data.fullTag(), pose = tag.getCompound("pose");
        ServerSubLevel loaded = container.allocateNewSubLevel(data.uuid(), new Pose3d(new Vector3d(pose.getDouble("x"), pose.getDouble("y"), pose.getDouble("z")),
                new Quaterniond(pose.getDouble("qx"), pose.getDouble("qy"), pose.getDouble("qz"), pose.getDouble("qw")), new Vector3d(), new Vector3d(1, 1, 1)));
        if (tag.contains("name")) loaded.setName(tag.getString("name"));
        if (tag.contains("user_data")) loaded.setUserDataTag(tag.getCompound("user_data"));
        return loaded;
    }
}
