package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.neoforged.fml.ModList;

/**
 * Server half of the corpse recovery fixture (stellarascent.hugeClientCorpseRecovery), run from
 * NativeCorpseValidation: a real death leaves 42 diamonds in a corpse, the ledger must hold that
 * one unclaimed body, /corpserecover after the respawn must bring all 42 back and claim it, and a
 * second run must find nothing more to give.
 */
final class CorpseRecoveryValidation {
    /** Asks the client to respawn the dead player; NativeCorpseValidation clears it when done. */
    static volatile boolean respawn;
    private static int stage, ticks;
    private static UUID owner;

    static void prepare(ServerPlayer p) {
        // Without the Corpse mod the fixture fails at once.
        check(ModList.get().isLoaded("corpse"), "Corpse recovery fixture needs the Corpse mod");
        p.setGameMode(GameType.SURVIVAL);
        // keepInventory off, so the diamonds leave with the body.
        p.server.getGameRules().getRule(GameRules.RULE_KEEPINVENTORY).set(false, p.server);
        p.getInventory().clearContent();
        p.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 42));
        // Stage 1 waits for the ledger record of this death.
        owner = p.getUUID(); stage = 1; ticks = 0;
        p.kill();
    }

    /** One server tick of the fixture; true once it has passed, throws when it fails. */
    static boolean tick(ServerPlayer p) {
        // Each tick must see the same player that died.
        check(p.getUUID().equals(owner), "Corpse recovery fixture lost its player");
        // 1200 server ticks is one minute.
        check(++ticks < 1200, "Corpse recovery stalled at stage " + stage);
        List<CompoundTag> mine = CorpseRecovery.Store.get(p.serverLevel()).records.values().stream()
                .filter(t -> owner.equals(t.getUUID("Owner"))).toList();
        if (stage == 1) {
            // The body reaches the ledger through the corpse capture hooks.
            if (mine.isEmpty()) return false;
            check(mine.size() == 1 && !mine.getFirst().getBoolean("Claimed"), "Death left " + mine.size() + " ledger records");
            respawn = true; stage = 2;
        } else if (stage == 2) {
            // Waits until the respawned player is alive.
            if (!p.isAlive() || p.isDeadOrDying()) return false;
            // Zero diamonds here proves death did not keep the items.
            check(diamonds(p) == 0, "Items came back without a recovery");
            check(CorpseRecovery.start(p) == 1, "Recovery did not start");
            stage = 3;
        } else if (stage == 3 || stage == 4) {
            // Stages 3 and 4 wait until the recovery run has finished.
            if (CorpseRecovery.running(p)) return false;
            // Stage 4 repeats these checks: still exactly 42 after the second run means nothing
            // was given twice.
            check(diamonds(p) == 42, "Recovery gave " + diamonds(p) + " of 42 diamonds");
            check(mine.size() == 1 && mine.getFirst().getBoolean("Claimed"), "Recovered body was not claimed");
            if (stage == 4) {
                StellarAscent.LOGGER.info("CORPSE RECOVERY PASSED: 42 diamonds recovered once from the claimed ledger body");
                return true;
            }
            // A second run over the claimed body must not give anything twice.
            check(CorpseRecovery.start(p) == 1, "Second recovery did not start");
            stage = 4;
        }
        return false;
    }

    private static int diamonds(ServerPlayer p) {
        int count = 0;
        // Only the main inventory list is counted, not armour or offhand.
        for (ItemStack stack : p.getInventory().items) if (stack.is(Items.DIAMOND)) count += stack.getCount();
        return count;
    }

    private static void check(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }

    private CorpseRecoveryValidation() {}
}
