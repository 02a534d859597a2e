/*
 * Gives each alien a speech component whose tick, checked every 20 ticks, chooses an occasion from
 * what the alien is doing. With a target it attacks; a new recognised, visible player within 12
 * blocks gets a greeting, the same player later gets chatter, and a departing listener gets a
 * farewell. say enforces the cooldown through keys in the entity's persistent data, picks the
 * phrase and sends a packet to each player who can hear it. listener and idleAt live only in this
 * object, while the sequence, last phrase and cooldown are kept in the persistent data.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.network.AlienSpeechPacket;
import com.obrolio.stellarascent.world.WirelessCameraEvents;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Small intelligent-alien dispatcher. Intent and nearby context select one
 * prerecorded phrase server-side.
 */
public final class AlienSpeechBehaviour {
    private final ProceduralAlienEntity alien;
    /**
     * Player last greeted successfully; a different nearby player triggers a fresh greeting.
     */
    private UUID listener;
    /**
     * Game time before which attack and chatter lines are held back; it starts at 0, so the first
     * check passes.
     */
    private long idleAt;

    public AlienSpeechBehaviour(ProceduralAlienEntity alien) { this.alien = alien; }

    public boolean speaking() {
        // True during the 150-tick busy window that say records.
        return alien.level().getGameTime() < alien.getPersistentData().getLong("AlienSpeechBusyUntil");
    }

    public boolean say(AlienSpeech.Occasion occasion) {
        if (!(alien.level() instanceof ServerLevel level) || !alien.isAlive()
            || !alien.behaviour().has(com.obrolio.stellarascent.world.huge.AlienTraits.Trait.SPEAKER)) return false;
        CompoundTag data = alien.getPersistentData();
        long now = level.getGameTime();
        // Enforces the 160-tick gap between lines.
        if (now < data.getLong("AlienSpeechAt")) return false;
        // Listeners are non-spectators within 48 blocks (squared distance below 2,304) or those
        // who hear through a wireless camera.
        List<ServerPlayer> audience = level.players().stream()
            .filter(p -> !p.isSpectator() && (p.distanceToSqr(alien) < 48 * 48
                || WirelessCameraEvents.hears(p, alien.position(), 48)))
            .toList();
        // With nobody to hear, nothing is stored, so the sequence and cooldown stay as they were.
        if (audience.isEmpty()) return false;
        int previous = data.contains("AlienSpeechLast") ? data.getInt("AlienSpeechLast") : -1;
        int sequence = data.getInt("AlienSpeechSequence");
        AlienSpeech.Phrase phrase = AlienSpeech.choose(occasion, alien.genomeSeed(), sequence, previous);
        data.putInt("AlienSpeechLast", phrase.id());
        data.putInt("AlienSpeechSequence", sequence + 1);
        // Busy lasts 150 ticks and the next line is allowed after 160, leaving a 10-tick gap.
        data.putLong("AlienSpeechAt", now + 160);
        data.putLong("AlienSpeechBusyUntil", now + 150);
        // Postpones idle chatter and attack lines by 3,600 to 5,999 ticks.
        idleAt = now + 3_600 + alien.getRandom().nextInt(2_400);
        var packet = new AlienSpeechPacket(alien.genomeSeed(), phrase.id(), alien.getId(), alien.getUUID(), alien.getEyePosition());
        for (ServerPlayer player : audience) PacketDistributor.sendToPlayer(player, packet);
        return true;
    }

    public boolean interact(net.minecraft.world.entity.player.Player player, AlienSpeech.Occasion occasion) {
        // Requires the player within 8 blocks (squared distance 64) and in line of sight;
        // short-circuiting means say runs only when both hold.
        return player.distanceToSqr(alien) <= 64 && alien.hasLineOfSight(player) && say(occasion);
    }

    public void tick() {
        // Runs on one tick in 20, offset by entity id so aliens spread out; for example, id 7 runs
        // when tickCount % 20 is 13.
        if(!(alien.level()instanceof ServerLevel level)||!alien.behaviour().has(com.obrolio.stellarascent.world.huge.AlienTraits.Trait.SPEAKER)||Math.floorMod(alien.tickCount+alien.getId(),20)!=0)return;
        long now = level.getGameTime();if(speaking())return;
        if (alien.getTarget() != null) {
            if (now >= idleAt && alien.hasLineOfSight(alien.getTarget())) say(AlienSpeech.Occasion.ATTACK);
            return;
        }
        Player nearby = level.getNearestPlayer(alien, 12);
        // Only players the alien recognises and can see count as nearby.
        if(nearby!=null&&(nearby.isSpectator()||!alien.hearing().recognizes(nearby)||!alien.hasLineOfSight(nearby)))nearby=null;
        if (nearby != null) {
            // listener changes only when the greeting was actually sent, so a greeting blocked by
            // cooldown is retried on a later poll.
            if (listener == null || !listener.equals(nearby.getUUID())) { if (say(AlienSpeech.Occasion.GREETING)) listener = nearby.getUUID(); }
            else if (now >= idleAt) say(AlienSpeech.Occasion.CHATTER);
        } else if (listener != null) {
            Player leaving = level.getPlayerByUUID(listener);
            // A farewell is said only if the listener is still recognised, within 32 blocks and
            // visible; listener is cleared either way.
            if(leaving!=null&&alien.hearing().recognizes(leaving)&&leaving.distanceToSqr(alien)<32*32&&alien.hasLineOfSight(leaving))say(AlienSpeech.Occasion.FAREWELL);
            listener = null;
        }
    }
}
