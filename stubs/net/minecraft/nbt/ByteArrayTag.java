// Plain stand-in for Minecraft's net.minecraft.nbt.ByteArrayTag: only what this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    public byte[] getAsByteArray() { return data; }
    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }
    /**
     * Gives the Arrays.toString form here, such as [1, 2]; Minecraft's text form marks the type,
     * as in [B;1B,2B].
     */
    @Override public String getAsString() { return Arrays.toString(data); }
    @Override public void write(DataOutput output) throws IOException { output.writeInt(data.length); output.write(data); }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
