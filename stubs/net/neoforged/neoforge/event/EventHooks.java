// Plain stand-in for NeoForge's net.neoforged.neoforge.event.EventHooks: only what this project calls.
package net.neoforged.neoforge.event;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerSpawnPhantomsEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class EventHooks {
    /**
     * Posts FinalizeSpawnEvent for a mob about to spawn. The mobs of this host have no vanilla
     * spawn setup of their own (random equipment and the like), so the group data stays as given.
     */
    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData spawnData) {
        // NeoForge also runs the mob's own finalizeSpawn unless this event is cancelled; this stub
        // never does and ignores cancellation.
        NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, spawnType));
        return spawnData;
    }

    /** Posts the phantom hook with vanilla's count: one plus a draw up to the difficulty id. */
    public static PlayerSpawnPhantomsEvent firePlayerSpawnPhantoms(ServerPlayer player, ServerLevel level, BlockPos pos) {
        int count = 1 + level.random.nextInt(level.getCurrentDifficultyAt(pos).getDifficulty().getId() + 1);
        return NeoForge.EVENT_BUS.post(new PlayerSpawnPhantomsEvent(player, count));
    }

    /** Before an entity's tick; a cancelled event skips the tick. */
    /** Posts a spawner's position check for the mob where it stands: only a FAIL result forbids the spawn. */
    public static boolean checkSpawnPositionSpawner(Mob mob, ServerLevelAccessor level, MobSpawnType spawnType, net.minecraft.world.level.SpawnData data, net.minecraft.world.level.BaseSpawner spawner) {
        // A DEFAULT result lets the spawn go ahead here, while NeoForge then falls back to the
        // usual spawn checks.
        return NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.MobSpawnEvent.PositionCheck(mob, level, spawnType, spawner)).getResult()
                != net.neoforged.neoforge.event.entity.living.MobSpawnEvent.PositionCheck.Result.FAIL;
    }
    public static EntityTickEvent.Pre fireEntityTickPre(Entity entity) { return NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)); }

    public static void fireEntityTickPost(Entity entity) { NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity)); }

    public static void firePlayerTickPre(Player player) { NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player)); }

    public static void firePlayerTickPost(Player player) { NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player)); }
}
