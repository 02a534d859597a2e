// Plain stand-in for the host mod net.createmod.ponder.api.element.WorldSectionElement: only what this project calls.
package net.createmod.ponder.api.element;

import net.createmod.ponder.api.scene.Selection;
import net.createmod.ponder.foundation.element.PonderElementBase;
import net.minecraft.world.phys.Vec3;

/** A part of the scene's blocks shown (and moved) as one piece. */
public class WorldSectionElement extends PonderElementBase {
    private final Selection section;
    private Vec3 offset = Vec3.ZERO;

    public WorldSectionElement(Selection section) { this.section = section; }

    public Selection getSection() { return section; }
    public Vec3 getOffset() { return offset; }
    public void move(Vec3 by) { offset = offset.add(by); }
}
