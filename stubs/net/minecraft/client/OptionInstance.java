// Plain stand-in for Minecraft's net.minecraft.client.OptionInstance: only what this project calls.
package net.minecraft.client;

/** One option value, kept as it was set. */
public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) { this.value = value; }

    public T get() { return value; }
    /**
     * Any value is stored here; the game validates it first.
     */
    public void set(T value) { this.value = value; }
}
