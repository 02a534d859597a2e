// Plain stand-in for the host mod net.createmod.catnip.nbt.NBTHelper: only what this project calls.
package net.createmod.catnip.nbt;

public class NBTHelper {
}
