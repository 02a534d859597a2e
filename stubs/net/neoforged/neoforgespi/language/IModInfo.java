// Plain stand-in for NeoForge's net.neoforged.neoforgespi.language.IModInfo: only what this project calls.
package net.neoforged.neoforgespi.language;

/** What a mod declares about itself: id, display name and version. */
public interface IModInfo {
    String getModId();

    String getDisplayName();

    String getVersion();

    /**
     * NeoForge's IModInfo has no such factory.
     */
    static IModInfo of(String modId, String displayName, String version) {
        return new IModInfo() {
            public String getModId() { return modId; }
            public String getDisplayName() { return displayName; }
            public String getVersion() { return version; }
        };
    }
}
