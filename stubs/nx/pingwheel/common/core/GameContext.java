// Plain stand-in for the host mod nx.pingwheel.common.core.GameContext: only what this project calls.
package nx.pingwheel.common.core;

import net.minecraft.client.Minecraft;

public class GameContext {
    /** The client level's dimension, as the hash code of its id (0 without a level). */
    public static int getDimension() {
        var level = Minecraft.getInstance().level;
        return level == null ? 0 : level.dimension().location().hashCode();
    }
}
