// Plain stand-in for Minecraft's net.minecraft.nbt.LongTag: only what this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long data;

    private LongTag(long data) { this.data = data; }

    /**
     * Makes a new tag on each call; Minecraft caches -128 to 1024.
     */
    public static LongTag valueOf(long data) { return new LongTag(data); }
    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return TAG_LONG; }
    @Override public void write(DataOutput output) throws IOException { output.writeLong(data); }
}
