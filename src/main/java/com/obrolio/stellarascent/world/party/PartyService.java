/*
 * Connects team data to players on the server: it imports each player's legacy progress once the
 * universe catalog allows, handles team requests from the client, and sends each player a summary
 * of their team, invitations and online players. Most paths go through progress(ServerPlayer),
 * which records the player's current name and runs the one-time migration before returning current
 * progress. A handled request changes PartyData first and then resyncs every online player, since
 * one change can alter what others see.
 */
package com.obrolio.stellarascent.world.party;

import com.obrolio.stellarascent.network.PartyReply;
import com.obrolio.stellarascent.network.PartyRequest;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.huge.CoreNetwork;
import com.obrolio.stellarascent.world.research.ResearchService;

import java.util.HashSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "stellarascent")
public final class PartyService {
    /**
     * While the catalog is null, migration is skipped and retried on a later call, because the
     * imported cores come from registry entries. A planet counts only if its legacy body record
     * lists the player as observer or discoverer and CoreNetwork reports its core activated.
     */
    public static PartyData.Progress progress(ServerPlayer player) {
        PartyData data = PartyData.get(player.serverLevel());
        data.name(player.getUUID(), player.getGameProfile().getName());
        if (data.migrated(player.getUUID())) return data.progress(player.getUUID());
        if (UniverseRegistry.catalog() == null) return data.progress(player.getUUID());

        DiscoveryData legacy = DiscoveryData.get(player.serverLevel());
        HashSet<Integer> cores = new HashSet<>();
        if (UniverseRegistry.catalog() != null) {
            for (UniverseRegistry.Entry entry : UniverseRegistry.entries()) {
                CompoundTag row = legacy.record(DiscoveryData.body(entry.spec().id()));
                if ((row.getCompound("Observers").contains(player.getUUID().toString()) || row.hasUUID("Discoverer")
                    && row.getUUID("Discoverer").equals(player.getUUID())) && CoreNetwork.activated(player.serverLevel(), entry.planet())) {
                    cores.add(entry.planet());
                }
            }
        }
        data.migrate(player.getUUID(), legacy.records(), cores);
        return data.progress(player.getUUID());
    }

    /**
     * A null owner gets a fresh, unattached DiscoveryData. Online owners go through
     * progress(player), so their name and migration are refreshed; offline owners are read as
     * stored, without migration.
     */
    public static DiscoveryData discoveries(ServerLevel level, UUID owner) {
        if (owner == null) return new DiscoveryData();
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        return player == null ? PartyData.get(level).progress(owner).discoveries() : progress(player).discoveries();
    }
    public static boolean same(ServerPlayer a, ServerPlayer b) {
        return PartyData.get(a.serverLevel()).same(a.getUUID(), b.getUUID());
    }

    /**
     * Refreshes the stored skin and runs migration before the first sync, which leaves the screen
     * closed but sets the reset flag.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            PartyData.get(p.serverLevel()).profile(p.getGameProfile());
            progress(p);
            sync(p, false, true, "");
        }
    }

    /**
     * Drops a second request in the same game tick: after a request at tick 100, another at tick
     * 100 gives 100 - 100 = 0, below 1, and returns, while tick 101 passes. progress(p) runs first
     * so the requester's legacy progress is imported before any merge.
     */
    public static void request(ServerPlayer p, PartyRequest request) {
        PartyData data = PartyData.get(p.serverLevel());
        long tick = p.serverLevel().getGameTime();
        CompoundTag state = p.getPersistentData();
        if (state.contains("StellarPartyRequest") && tick - state.getLong("StellarPartyRequest") < 1L) return;
        state.putLong("StellarPartyRequest", tick);
        progress(p);
        boolean reset = false;
        String message = "";
        try {
            switch (request.action()) {
                // These change nothing and only lead to the resync below.
                case "view", "status" -> {}
                case "create" -> { data.create(p.getUUID(), request.value()); reset = true; }
                case "rename" -> data.rename(p.getUUID(), request.value());
                case "invite" -> {
                    // Running the target's migration now means its personal progress is complete
                    // before any later join merges it.
                    ServerPlayer target = p.server.getPlayerList().getPlayerByName(request.value().strip());
                    if (target == null) throw new IllegalArgumentException("That player is not online.");
                    progress(target);
                    data.invite(p.getUUID(), target.getUUID());
                    message = "Invitation sent to " + target.getGameProfile().getName() + ".";
                }
                // A malformed target makes UUID.fromString throw IllegalArgumentException, which
                // the catch below turns into an error message.
                case "join" -> { data.join(p.getUUID(), UUID.fromString(request.target())); reset = true; }
                case "decline" -> data.decline(p.getUUID(), UUID.fromString(request.target()));
                case "leave" -> { data.leave(p.getUUID()); reset = true; }
                case "kick" -> { data.kick(p.getUUID(), UUID.fromString(request.target())); reset = true; }
                default -> throw new IllegalArgumentException("Unknown team action.");
            }
        } catch (IllegalArgumentException invalid) {
            // Failures reach only the requester, with the screen opened and the error text; no
            // other player is resynced.
            sync(p, true, false, invalid.getMessage());
            return;
        }
        // Every online player is resynced, as member lists, availability and invitations they see
        // may have changed. Only the requester gets the screen opened, except for status, and the
        // message.
        for (ServerPlayer other : p.server.getPlayerList().getPlayers()) {
            sync(other, other == p && !request.action().equals("status"), reset, other == p ? message : "");
            // Team changes can move the research wallet; resync research and open menus.
            if (reset) {
                ResearchService.sync(other, false, "");
                other.containerMenu.slotsChanged(other.getInventory());
                other.inventoryMenu.slotsChanged(other.getInventory());
            }
        }
    }

    /**
     * Member rows start from a copy of the stored skin row and add id, name, leader and online
     * state. The Online list covers every other player, with Available true when that player has
     * no team.
     */
    public static void sync(ServerPlayer p, boolean open, boolean reset, String message) {
        PartyData data = PartyData.get(p.serverLevel());
        PartyData.Progress progress = progress(p);
        PartyData.Team t = data.team(p.getUUID());
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Open", open);
        tag.putBoolean("ResetProgress", reset);
        tag.putString("Message", message);
        tag.putInt("Discoveries", progress.discoveries().size());
        tag.putInt("Cores", progress.cores().size());
        if (t != null) {
            tag.putUUID("Team", t.id()); tag.putString("Name", t.name()); tag.putBoolean("Leader", t.leader().equals(p.getUUID()));
            ListTag members = new ListTag();
            for (UUID id : t.members()) {
                CompoundTag row = data.skin(id);
                row.putUUID("Id", id); row.putString("Name", data.name(id));
                row.putBoolean("Leader", id.equals(t.leader()));
                row.putBoolean("Online", p.server.getPlayerList().getPlayer(id) != null);
                members.add(row);
            }
            tag.put("Members", members);
        }
        ListTag invites = new ListTag();
        for (PartyData.Team team : data.invitations(p.getUUID())) {
            CompoundTag row = new CompoundTag();
            row.putUUID("Id", team.id()); row.putString("Name", team.name()); row.putString("Leader", data.name(team.leader()));
            invites.add(row);
        }
        tag.put("Invitations", invites);
        ListTag online = new ListTag();
        for (ServerPlayer player : p.server.getPlayerList().getPlayers()) {
            if (!player.getUUID().equals(p.getUUID())) {
                CompoundTag row = new CompoundTag();
                row.putString("Name", player.getGameProfile().getName());
                row.putBoolean("Available", data.team(player.getUUID()) == null);
                online.add(row);
            }
        }
        tag.put("Online", online);
        PacketDistributor.sendToPlayer(p, new PartyReply(tag));
    }
    private PartyService() {}
}
