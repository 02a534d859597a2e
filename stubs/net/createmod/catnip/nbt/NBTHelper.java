// Plain stand-in for the host mod net.createmod.catnip.nbt.NBTHelper: only what this project calls.
package net.createmod.catnip.nbt;

import net.minecraft.core.Vec3i;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;

public class NBTHelper {
    /** [x, y, z] as a list of ints. */
    public static ListTag writeVec3i(Vec3i v) {
        ListTag list = new ListTag();
        list.add(IntTag.valueOf(v.getX())); list.add(IntTag.valueOf(v.getY())); list.add(IntTag.valueOf(v.getZ()));
        return list;
    }
}
