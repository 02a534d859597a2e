// Plain stand-in for Minecraft's net.minecraft.world.inventory.DataSlot: only what this project calls.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    public abstract int get();
    public abstract void set(int value);

    public static DataSlot standalone() {
        return new DataSlot() {
            private int value;
            @Override public int get() { return value; }
            @Override public void set(int value) { this.value = value; }
        };
    }
}
