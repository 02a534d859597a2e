// Plain stand-in for Minecraft's net.minecraft.world.entity.npc.Villager: only what this project calls.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AgeableMob {
    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }
    private VillagerData villagerData = new VillagerData();

    public VillagerData getVillagerData() { return villagerData; }
    /**
     * A plain field; Minecraft keeps it in synced data.
     */
    public void setVillagerData(VillagerData data) { villagerData = data; }
}
