/*
 * Keeps world-wide team state in one saved-data record: teams, each player's team membership,
 * pending invitations, last known names and skins, and the discovery, core and research progress
 * that players hold alone or share with a team. Progress lives in one map under keys "p:" plus a
 * player UUID for personal progress and "t:" plus a team UUID for team progress, and progress()
 * picks the team entry while a player belongs to a team. Creating or joining a team merges
 * personal progress into the team entry, and leaving copies team progress back. Mutations call
 * setDirty so the storage writes the data, and load rebuilds memberships from the saved member
 * lists.
 */
package com.obrolio.stellarascent.world.party;

import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.research.ResearchProgress;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class PartyData extends SavedData {
    /**
     * Each record is immutable except its members set. Every Team record built for the same team
     * shares that set, so rename and leader changes replace the record but keep the set, while
     * join and leave change it in place. Insertion order decides the next leader.
     */
    public record Team(UUID id, UUID leader, String name, LinkedHashSet<UUID> members) {}
    public record Progress(DiscoveryData discoveries, Set<Integer> cores,ResearchProgress research) {
        /**
         * Starts with empty research progress; profile(String) uses this form for newly created
         * entries.
         */
        public Progress(DiscoveryData d, Set<Integer> c) {
            this(d, c, new ResearchProgress());
        }
    }

    /**
     * Team id to team, in creation order, which is also the order teams are saved in.
     */
    private final Map<UUID, Team> teams = new LinkedHashMap<>();
    /**
     * Player to team id, the only lookup from player to team; kept in step with each team's
     * members and rebuilt from them on load.
     */
    private final Map<UUID, UUID> memberships = new HashMap<>();
    /**
     * Keys are "p:" plus a player UUID or "t:" plus a team id; entries are created lazily by
     * profile(String).
     */
    private final Map<String, Progress> profiles = new HashMap<>();
    /**
     * Player to the ids of the teams that invited them; ids of deleted teams are removed on leave
     * and filtered out on read and load.
     */
    private final Map<UUID, Set<UUID>> invitations = new HashMap<>();
    private final Map<UUID, String> names = new HashMap<>();
    /**
     * One row per player UUID string, holding SkinTexture and an optional SkinSignature.
     */
    private CompoundTag skins = new CompoundTag();

    /**
     * Only the first textures property is stored, and a profile without one leaves any earlier row
     * in place. Comparing with the stored row avoids marking the data dirty on every login when
     * the skin is unchanged.
     */
    public void profile(GameProfile profile) {
        Collection<Property> textures = profile.getProperties().get("textures");
        if (textures.isEmpty()) return;
        Property texture = textures.iterator().next();
        CompoundTag row = new CompoundTag();
        row.putString("SkinTexture", texture.value());
        if (texture.signature() != null) row.putString("SkinSignature", texture.signature());
        String id = profile.getId().toString();
        if (!row.equals(skins.getCompound(id))) {
            skins.put(id, row);
            setDirty();
        }
    }

    /**
     * Returns a copy because callers add fields to it; an unknown player yields an empty tag.
     */
    public CompoundTag skin(UUID id) {
        return skins.getCompound(id.toString()).copy();
    }

    /**
     * Players whose legacy discoveries migrate has already imported, so the import runs once per
     * player.
     */
    private final Set<UUID> migrated = new HashSet<>();

    /**
     * Always stored in the overworld's data storage, so every dimension shares one instance.
     */
    public static PartyData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage()
            .computeIfAbsent(new SavedData.Factory<>(PartyData::new, PartyData::load),
                "stellarascent_parties_v1");
    }

    /**
     * Null when the player has no team.
     */
    public Team team(UUID player) {
        UUID id = memberships.get(player);
        return id == null ? null : teams.get(id);
    }
    /**
     * The team(a) check matters: for two teamless players both memberships are null, and
     * Objects.equals alone would report them as teammates.
     */
    public boolean same(UUID a, UUID b) {
        return a.equals(b) || team(a) != null && Objects.equals(memberships.get(a), memberships.get(b));
    }
    public String name(UUID player) { return names.getOrDefault(player, "Offline player"); }
    /**
     * Marks dirty only when the stored name actually changes.
     */
    public void name(UUID player, String name) {
        if (!Objects.equals(names.put(player, name), name)) setDirty();
    }

    /**
     * Missing entries get discovery data whose own changes mark this record dirty.
     */
    private Progress profile(String key) {
        return profiles.computeIfAbsent(key, k -> new Progress(
            new DiscoveryData().onDirty(this::setDirty), new TreeSet<>()));
    }

    public Progress personal(UUID player) { return profile("p:" + player); }
    /**
     * While the player is in a team this returns the shared team entry, so anything written
     * through the result affects every member.
     */
    public Progress progress(UUID player) {
        Team t = team(player);
        return t == null ? personal(player) : profile("t:" + t.id());
    }
    /**
     * Adds to whichever progress is current, so a core activated while in a team counts for the
     * whole team; dirty only when the planet is new.
     */
    public void activate(UUID player, int planet) {
        if (progress(player).cores().add(planet)) setDirty();
    }

    public boolean migrated(UUID player) { return migrated.contains(player); }
    /**
     * Imports legacy records that list the player under Observers or as Discoverer into personal
     * progress; if the player already has a team, the result is also merged into team progress.
     * The migrated set makes a repeated call return at once.
     */
    public void migrate(UUID player, Collection<CompoundTag> legacy, Set<Integer> cores) {
        if (!migrated.add(player)) return;
        personal(player).discoveries().merge(legacy.stream().filter(r -> {
            return r.getCompound("Observers").contains(player.toString())
                || r.hasUUID("Discoverer") && r.getUUID("Discoverer").equals(player);
        }).toList());
        personal(player).cores().addAll(cores);
        if (team(player) != null) merge(progress(player), personal(player));
        setDirty();
    }

    /**
     * Seeds the new team's progress with the creator's personal progress, then passes the
     * creator's personal research to transferWallet on the team's research.
     */
    public Team create(UUID player, String name) {
        if (team(player) != null) throw new IllegalArgumentException("Leave your current team first.");
        name = clean(name);
        UUID id = UUID.randomUUID();
        Team t = new Team(id, player, name, new LinkedHashSet<>(List.of(player)));
        teams.put(id, t);
        memberships.put(player, id);
        merge(profile("t:" + id), personal(player));
        profile("t:" + id).research().transferWallet(personal(player).research());
        setDirty();
        return t;
    }

    /**
     * leader() throws unless the caller leads a team. The record is rebuilt with the same members
     * set because records cannot be changed.
     */
    public void rename(UUID player, String value) {
        Team t = leader(player);
        teams.put(t.id(), new Team(t.id(), t.leader(), clean(value), t.members()));
        setDirty();
    }

    /**
     * A team holds at most 64 members and a player holds invitations from at most 16 teams.
     * Repeating an invitation that is already pending succeeds even at 16, because the set ignores
     * the duplicate.
     */
    public void invite(UUID sender, UUID recipient) {
        Team t = team(sender);
        if (t == null) throw new IllegalArgumentException("Create a team first.");
        if (team(recipient) != null) throw new IllegalArgumentException("That player is already in a team.");
        if (t.members().size() >= 64) throw new IllegalArgumentException("This team is full.");
        Set<UUID> pending = invitations.computeIfAbsent(recipient, p -> new LinkedHashSet<>());
        if (pending.size() >= 16 && !pending.contains(t.id())) {
            throw new IllegalArgumentException("That player has too many pending invitations.");
        }
        pending.add(t.id());
        setDirty();
    }

    /**
     * Skips ids whose team no longer exists.
     */
    public List<Team> invitations(UUID player) {
        return invitations.getOrDefault(player, Set.of()).stream().map(teams::get)
            .filter(Objects::nonNull).toList();
    }

    /**
     * When the player has no entry, the removal hits a throwaway set; the data is marked dirty
     * either way.
     */
    public void decline(UUID player, UUID id) {
        invitations.getOrDefault(player, new HashSet<>()).remove(id);
        setDirty();
    }

    /**
     * The invitation must still be pending and the team below 64 members. Personal progress is
     * merged and the wallet transferred before membership is recorded, and joining clears all of
     * the player's other invitations.
     */
    public void join(UUID player, UUID id) {
        Team t = teams.get(id);
        if (t == null || !invitations.getOrDefault(player, Set.of()).contains(id)) {
            throw new IllegalArgumentException("That invitation is no longer available.");
        }
        if (team(player) != null) throw new IllegalArgumentException("Leave your current team first.");
        if (t.members().size() >= 64) throw new IllegalArgumentException("This team is full.");
        merge(profile("t:" + id), personal(player));
        profile("t:" + id).research().transferWallet(personal(player).research());
        t.members().add(player);
        memberships.put(player, id);
        invitations.remove(player);
        setDirty();
    }

    /**
     * Team progress is copied to personal progress before the membership is removed, because
     * progress(player) resolves to the team entry only while the membership exists. Only the last
     * member gets the team wallet back.
     */
    public void leave(UUID player) {
        Team t = team(player);
        if (t == null) return;
        merge(personal(player), progress(player));
        if (t.members().size() == 1) {
            personal(player).research().transferWallet(progress(player).research());
        }
        memberships.remove(player);
        t.members().remove(player);
        // An emptied team is deleted together with its progress entry and every pending invitation
        // to it.
        if (t.members().isEmpty()) {
            teams.remove(t.id());
            profiles.remove("t:" + t.id());
            for (Set<UUID> pending : invitations.values()) pending.remove(t.id());
        } else if (t.leader().equals(player)) {
            teams.put(t.id(), new Team(t.id(), t.members().iterator().next(), t.name(), t.members()));
        }
        setDirty();
    }

    /**
     * Only the leader may kick, and never themselves; through leave, the kicked member keeps a
     * copy of team progress.
     */
    public void kick(UUID leader, UUID member) {
        Team t = leader(leader);
        if (!t.members().contains(member) || member.equals(leader)) {
            throw new IllegalArgumentException("Choose another member of your team.");
        }
        leave(member);
    }

    private Team leader(UUID player) {
        Team t = team(player);
        if (t == null || !t.leader().equals(player)) {
            throw new IllegalArgumentException("Only the team leader can do that.");
        }
        return t;
    }

    /**
     * Adds source's discovery records, cores and research knowledge into target.
     */
    private static void merge(Progress target, Progress source) {
        target.discoveries().merge(source.discoveries().records());
        target.cores().addAll(source.cores());
        target.research().mergeKnowledge(source.research());
    }
    /**
     * Normalizes with DiscoveryData.cleanName and rejects a name that ends up blank.
     */
    private static String clean(String value) {
        value = DiscoveryData.cleanName(value);
        if (value.isBlank()) throw new IllegalArgumentException("Enter a team name.");
        return value;
    }

    /**
     * Teams must load before invitations, since invitation ids are kept only for teams already in
     * d.teams.
     */
    public static PartyData load(CompoundTag tag, HolderLookup.Provider lookup) {
        PartyData d = new PartyData();
        d.skins = tag.getCompound("Skins").copy();
        for (Tag raw : tag.getList("Profiles", Tag.TAG_COMPOUND)) {
            CompoundTag r = (CompoundTag)raw;
            TreeSet<Integer> cores = new TreeSet<>();
            for (int c : r.getIntArray("Cores")) cores.add(c);
            d.profiles.put(r.getString("Key"), new Progress(
                DiscoveryData.load(r.getCompound("Discoveries"), lookup).onDirty(d::setDirty), cores,
                ResearchProgress.load(r.getCompound("Research"))));
        }
        for (Tag raw : tag.getList("Teams", Tag.TAG_COMPOUND)) {
            CompoundTag r = (CompoundTag)raw;
            // Teams missing an id or leader, or whose leader is not among the parsed members, are
            // dropped; malformed member strings are skipped.
            if (!r.hasUUID("Id") || !r.hasUUID("Leader")) continue;
            LinkedHashSet<UUID> members = new LinkedHashSet<>();
            for (Tag member : r.getList("Members", Tag.TAG_STRING)) {
                try { members.add(UUID.fromString(member.getAsString())); } catch (IllegalArgumentException ignored) {}
            }
            if (!members.contains(r.getUUID("Leader"))) continue;
            Team t = new Team(r.getUUID("Id"), r.getUUID("Leader"), r.getString("Name"), members);
            d.teams.put(t.id(), t);
            // Memberships are not saved; they are rebuilt here from each team's members.
            for (UUID member : members) d.memberships.put(member, t.id());
        }
        CompoundTag names = tag.getCompound("Names");
        for (String key : names.getAllKeys()) {
            try { d.names.put(UUID.fromString(key), names.getString(key)); } catch (IllegalArgumentException ignored) {}
        }
        for (Tag raw : tag.getList("Migrated", Tag.TAG_STRING)) {
            try { d.migrated.add(UUID.fromString(raw.getAsString())); } catch (IllegalArgumentException ignored) {}
        }
        for (Tag raw : tag.getList("Invitations", Tag.TAG_COMPOUND)) {
            CompoundTag r = (CompoundTag)raw;
            if (!r.hasUUID("Player")) continue;
            LinkedHashSet<UUID> ids = new LinkedHashSet<>();
            for (Tag id : r.getList("Teams", Tag.TAG_STRING)) {
                try {
                    UUID team = UUID.fromString(id.getAsString());
                    if (d.teams.containsKey(team)) ids.add(team);
                } catch (IllegalArgumentException ignored) {}
            }
            d.invitations.put(r.getUUID("Player"), ids);
        }
        return d;
    }

    /**
     * Memberships are left out because load derives them from team members; cores are written as
     * an int array in set order.
     */
    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        tag.put("Skins", skins.copy());
        ListTag ps = new ListTag();
        profiles.forEach((key, p) -> {
            CompoundTag row = new CompoundTag();
            row.putString("Key", key);
            row.put("Discoveries", p.discoveries().save(new CompoundTag(), lookup));
            row.put("Research", p.research().save());
            row.putIntArray("Cores", p.cores().stream().mapToInt(Integer::intValue).toArray());
            ps.add(row);
        });
        tag.put("Profiles", ps);
        ListTag ts = new ListTag();
        for (Team t : teams.values()) {
            CompoundTag r = new CompoundTag();
            r.putUUID("Id", t.id()); r.putUUID("Leader", t.leader()); r.putString("Name", t.name());
            r.put("Members", strings(t.members()));
            ts.add(r);
        }
        tag.put("Teams", ts);
        CompoundTag ns = new CompoundTag();
        names.forEach((id, n) -> ns.putString(id.toString(), n));
        tag.put("Names", ns);
        tag.put("Migrated", strings(migrated));
        ListTag invites = new ListTag();
        invitations.forEach((id, teams) -> {
            CompoundTag row = new CompoundTag();
            row.putUUID("Player", id);
            row.put("Teams", strings(teams));
            invites.add(row);
        });
        tag.put("Invitations", invites);
        return tag;
    }
    private static ListTag strings(Collection<UUID> ids) {
        ListTag list = new ListTag();
        for (UUID id : ids) list.add(StringTag.valueOf(id.toString()));
        return list;
    }
}
