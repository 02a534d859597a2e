// Plain stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidType: only what this project calls.
package net.neoforged.neoforge.fluids;

/** The physical kind of a fluid: its name key, density, viscosity and what it lets entities do. */
public class FluidType {
    public static final int BUCKET_VOLUME = 1000;

    private final Properties properties;

    /**
     * Keeps the properties but exposes none; NeoForge has getters like getDensity().
     */
    public FluidType(Properties properties) { this.properties = properties; }

    public static final class Properties {
        private String descriptionId;
        private int density = 1000;
        private int viscosity = 1000;
        private boolean canSwim = true;
        private boolean canDrown = true;
        private boolean canConvertToSource;

        private Properties() {}

        public static Properties create() { return new Properties(); }

        public Properties descriptionId(String descriptionId) { this.descriptionId = descriptionId; return this; }

        public Properties density(int density) { this.density = density; return this; }

        public Properties viscosity(int viscosity) { this.viscosity = viscosity; return this; }

        public Properties canSwim(boolean canSwim) { this.canSwim = canSwim; return this; }

        public Properties canDrown(boolean canDrown) { this.canDrown = canDrown; return this; }

        public Properties canConvertToSource(boolean canConvertToSource) { this.canConvertToSource = canConvertToSource; return this; }
    }
}
