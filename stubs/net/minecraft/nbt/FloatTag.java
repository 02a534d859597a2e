// Plain stand-in for Minecraft's net.minecraft.nbt.FloatTag: only what this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) { this.data = data; }

    /**
     * Minecraft reuses one zero tag.
     */
    public static FloatTag valueOf(float data) { return new FloatTag(data); }
    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return TAG_FLOAT; }
    @Override public void write(DataOutput output) throws IOException { output.writeFloat(data); }
}
