// Plain stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager: only what this project calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonPhaseManager {
    private final EnderDragon dragon;
    private final Map<EnderDragonPhase<?>, DragonPhaseInstance> phases = new HashMap<>();
    private DragonPhaseInstance currentPhase;

    public EnderDragonPhaseManager(EnderDragon dragon) { this.dragon = dragon; }
    /**
     * Unlike Minecraft, this re-begins an already current phase and never calls end() on the one
     * left.
     */
    public void setPhase(EnderDragonPhase<?> phase) { currentPhase = getPhase(phase); currentPhase.begin(); dragon.getEntityData().set(EnderDragon.DATA_PHASE, phase.getId()); }
    public DragonPhaseInstance getCurrentPhase() { if (currentPhase == null) setPhase(EnderDragonPhase.HOLDING_PATTERN); return currentPhase; }
    @SuppressWarnings("unchecked")
    public <T extends DragonPhaseInstance> T getPhase(EnderDragonPhase<T> phase) { return (T) phases.computeIfAbsent(phase, p -> p.createInstance(dragon)); }
}
