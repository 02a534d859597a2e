// Plain stand-in for Minecraft's net.minecraft.nbt.ShortTag: only what this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short data;

    private ShortTag(short data) { this.data = data; }

    /**
     * Makes a new tag on each call; Minecraft caches -128 to 1024.
     */
    public static ShortTag valueOf(short data) { return new ShortTag(data); }
    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return TAG_SHORT; }
    @Override public void write(DataOutput output) throws IOException { output.writeShort(data); }
}
