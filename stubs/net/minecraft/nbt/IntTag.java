// Plain stand-in for Minecraft's net.minecraft.nbt.IntTag: only what this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) { this.data = data; }

    /**
     * Makes a new tag on each call; Minecraft caches -128 to 1024.
     */
    public static IntTag valueOf(int data) { return new IntTag(data); }
    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return TAG_INT; }
    @Override public void write(DataOutput output) throws IOException { output.writeInt(data); }
}
