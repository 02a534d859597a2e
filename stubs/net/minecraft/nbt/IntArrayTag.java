// Plain stand-in for Minecraft's net.minecraft.nbt.IntArrayTag: only what this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    public int[] getAsIntArray() { return data; }
    @Override public byte getId() { return TAG_INT_ARRAY; }
    @Override public IntArrayTag copy() { return new IntArrayTag(data.clone()); }
    /**
     * Gives the Arrays.toString form here, such as [1, 2]; Minecraft's text form is [I;1,2].
     */
    @Override public String getAsString() { return Arrays.toString(data); }
    @Override public void write(DataOutput output) throws IOException { output.writeInt(data.length); for (int v : data) output.writeInt(v); }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
