package com.obrolio.stellarascent.world.huge;

/**
 * Switch for the disposable native-physics fixture. With it on, the overworld is an airless,
 * gravity-free test bed: celestial bodies, planet sub-levels and the huge-world format marker are
 * left alone so fixtures start from a clean level.
 */
public final class HugeNativeValidation {
    /** Set with -Dstellarascent.hugeNativeValidation=true; read on every call. */
    public static boolean enabled() {
        return Boolean.getBoolean("stellarascent.hugeNativeValidation");
    }

    private HugeNativeValidation() {}
}
