// Plain stand-in for Minecraft's net.minecraft.nbt.NumericTag: only what this project calls.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();
    public long getAsLong() { return getAsNumber().longValue(); }
    public int getAsInt() { return getAsNumber().intValue(); }
    public short getAsShort() { return getAsNumber().shortValue(); }
    public byte getAsByte() { return getAsNumber().byteValue(); }
    public double getAsDouble() { return getAsNumber().doubleValue(); }
    public float getAsFloat() { return getAsNumber().floatValue(); }
    @Override public Tag copy() { return this; }
    /**
     * Gives the plain number here, such as 1; Minecraft's text form adds a type suffix, as in 1b
     * or 2.5d.
     */
    @Override public String getAsString() { return getAsNumber().toString(); }
    @Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((NumericTag) o).getAsNumber().equals(getAsNumber()); }
    @Override public int hashCode() { return getAsNumber().hashCode(); }
    @Override public String toString() { return getAsString(); }
}
