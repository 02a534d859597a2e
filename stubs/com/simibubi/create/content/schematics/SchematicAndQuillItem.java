// Plain stand-in for the host mod com.simibubi.create.content.schematics.SchematicAndQuillItem: only what this project calls.
package com.simibubi.create.content.schematics;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class SchematicAndQuillItem {
    /**
     * Cuts the glue boxes saved in a template's entities ("From"/"To", relative to the template corner)
     * down to the saved area.
     */
    public static void clampGlueBoxes(Level level, AABB area, CompoundTag template) {
        double[] size = {area.getXsize(), area.getYsize(), area.getZsize()};
        for (Tag t : template.getList("entities", Tag.TAG_COMPOUND)) {
            CompoundTag nbt = ((CompoundTag) t).getCompound("nbt");
            if (!nbt.getString("id").equals("create:super_glue")) continue;
            for (String key : new String[] {"From", "To"}) {
                ListTag v = nbt.getList(key, Tag.TAG_DOUBLE);
                if (v.size() != 3) continue;
                ListTag clamped = new ListTag();
                for (int i = 0; i < 3; i++) clamped.add(net.minecraft.nbt.DoubleTag.valueOf(Math.max(0, Math.min(size[i], v.getDouble(i)))));
                nbt.put(key, clamped);
            }
        }
    }
}
