// Plain stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase: only what this project calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

import java.util.function.Function;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

/**
 * Only three phases exist in this stub; Minecraft defines eleven, using these same ids.
 */
public final class EnderDragonPhase<T extends DragonPhaseInstance> {
    public static final EnderDragonPhase<DragonHoldingPatternPhase> HOLDING_PATTERN = new EnderDragonPhase<>(0, DragonHoldingPatternPhase::new);
    public static final EnderDragonPhase<DragonLandingPhase> LANDING = new EnderDragonPhase<>(3, DragonLandingPhase::new);
    public static final EnderDragonPhase<DragonChargePlayerPhase> CHARGING_PLAYER = new EnderDragonPhase<>(8, DragonChargePlayerPhase::new);
    private final int id;
    private final Function<EnderDragon, T> factory;

    private EnderDragonPhase(int id, Function<EnderDragon, T> factory) { this.id = id; this.factory = factory; }
    public int getId() { return id; }
    T createInstance(EnderDragon dragon) { return factory.apply(dragon); }
}
