// Plain stand-in for the host mod net.createmod.catnip.config.ConfigBase: only what this project calls.
package net.createmod.catnip.config;

/** A group of settings; each setting holds its value, starting at its default. */
public abstract class ConfigBase {
    /** One setting of type T. */
    public static class ConfigValue<T> {
        private T value;

        public ConfigValue(T value) { this.value = value; }

        public T get() { return value; }
        public void set(T value) { this.value = value; }
    }

    /** A yes/no setting. */
    public static class ConfigBool extends ConfigValue<Boolean> {
        public ConfigBool(boolean value) { super(value); }
    }
}
