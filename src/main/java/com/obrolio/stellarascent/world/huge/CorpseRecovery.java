/*
 * Keeps a persistent copy of each corpse's death record and, on request, moves a player's
 * remaining corpse items into their main inventory a little at a time. Records are captured when a
 * corpse is seen, loaded or removed. A record marked Claimed causes any live copy of that corpse
 * to be emptied, so items cannot be taken twice. start gathers the player's record ids into an
 * in-memory job. tick drains jobs within a time budget, claiming each corpse, discarding its live
 * entity and writing back whatever did not fit.
 */
package com.obrolio.stellarascent.world.huge;

import de.maxhenkel.corpse.corelib.death.Death;
import de.maxhenkel.corpse.entities.CorpseEntity;
import de.maxhenkel.corpse.gui.CorpseContainerBase;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent ledger of corpse deaths that lets owners pull the remaining items back into their inventory.
 */
public final class CorpseRecovery {
 static final class Store extends SavedData {
  /**
   * Records are keyed by death id in insertion order. Each tag holds Id, Owner, Entity, Death and,
   * once recovered, Claimed.
   */
  final Map<UUID, CompoundTag> records=new LinkedHashMap<>();
  /**
   * Uses the overworld's storage whichever level is passed in, so every dimension shares one
   * ledger.
   */
  static Store get(ServerLevel l){return l.getServer().overworld().getDataStorage().computeIfAbsent(new Factory<>(Store::new,Store::load,null),"stellar_corpse_recovery");}
  /**
   * List type 10 is the NBT compound type, and entries lacking any of the three UUIDs are dropped
   * on load.
   */
  static Store load(CompoundTag t,HolderLookup.Provider r){Store s=new Store();for(Tag x:t.getList("Records",10)){CompoundTag c=(CompoundTag)x;if(c.hasUUID("Id")&&c.hasUUID("Owner")&&c.hasUUID("Entity"))s.records.put(c.getUUID("Id"),c.copy());}return s;}
  /**
   * Stores a copy and marks the data dirty only when the tag differs, so re-capturing an unchanged
   * corpse causes no save.
   */
  void put(UUID id,CompoundTag t){if(!t.equals(records.get(id))){records.put(id,t.copy());setDirty();}}
  @Override public CompoundTag save(CompoundTag t,HolderLookup.Provider r){ListTag list=new ListTag();records.values().forEach(c->list.add(c.copy()));t.put("Records",list);return t;}
 }
 /**
  * Holds one player's progress. ids is the queue of death ids left, bodies the deaths that gave at
  * least one item, items the count moved, and remaining the count left behind.
  */
 private static final class Job{final ArrayDeque<UUID>ids;final Set<UUID>bodies=new HashSet<>();long items,remaining;Job(Collection<UUID>id){ids=new ArrayDeque<>(id);}}
 /**
  * Jobs live only in memory, keyed by player UUID, and are never written to the save.
  */
 private static final Map<UUID,Job>jobs=new LinkedHashMap<>();
 static void reset(){jobs.clear();}
 /** Whether the player's recovery job is still running. */
 static boolean running(ServerPlayer p){return jobs.containsKey(p.getUUID());}
 /**
  * These are the lists that items are recovered from; equipment is not among them, though clear
  * empties it too.
  */
 private static List<List<ItemStack>> inventories(Death d){return List.of(d.getMainInventory(),d.getArmorInventory(),d.getOffHandInventory(),d.getAdditionalItems());}
 static void clear(Death d){for(List<ItemStack> i:inventories(d))Collections.fill(i,ItemStack.EMPTY);Collections.fill(d.getEquipment(),ItemStack.EMPTY);}
 private static CompoundTag record(UUID entity,Death d,ServerLevel level){CompoundTag t=new CompoundTag();t.putUUID("Id",d.getId());t.putUUID("Owner",d.getPlayerUUID());t.putUUID("Entity",entity);t.put("Death",d.toNBT(level.registryAccess()));return t;}
 /**
  * A claimed record wins: the corpse is emptied rather than re-recorded, so a copy reappearing
  * after recovery holds nothing.
  */
 public static void capture(Entity e){if(!(e instanceof CorpseEntity c)||!(e.level()instanceof ServerLevel l))return;Death d=c.getDeath();Store s=Store.get(l);CompoundTag old=s.records.get(d.getId());if(old!=null&&old.getBoolean("Claimed")){clear(d);return;}s.put(d.getId(),record(e.getUUID(),d,l));}
 /**
  * Applies the same claimed-means-empty rule when a corpse entity loads.
  */
 public static void loaded(Entity e){if(!(e instanceof CorpseEntity c)||!(e.level()instanceof ServerLevel l))return;CompoundTag t=Store.get(l).records.get(c.getDeath().getId());if(t!=null&&t.getBoolean("Claimed"))clear(c.getDeath());}
 /**
  * Takes entries from another tracker's map, using its key as the entity id, and requires its
  * Entity compound to hold a Death. Deaths already in the ledger are left alone.
  */
 private static void importStored(ServerLevel level,Map<UUID,CompoundTag> old){Store s=Store.get(level);for(Map.Entry<UUID,CompoundTag>x:old.entrySet()){CompoundTag n=x.getValue().getCompound("Entity");if(!n.contains("Death",10))continue;Death d=Death.fromNBT(level.registryAccess(),n.getCompound("Death"));if(d!=null&&!s.records.containsKey(d.getId()))s.put(d.getId(),record(x.getKey(),d,level));}}
 /**
  * On a removal that will not be saved, the stored death is emptied and marked Claimed, so
  * recovery returns nothing for that corpse.
  */
 public static void removing(Entity e,Entity.RemovalReason reason){if(!(e instanceof CorpseEntity c)||!(e.level()instanceof ServerLevel level))return;capture(e);if(!reason.shouldSave()){Store s=Store.get(level);CompoundTag t=s.records.get(c.getDeath().getId());if(t!=null&&!t.getBoolean("Claimed")){t=t.copy();Death d=Death.fromNBT(level.registryAccess(),t.getCompound("Death"));clear(d);t.put("Death",d.toNBT(level.registryAccess()));t.putBoolean("Claimed",true);s.put(c.getDeath().getId(),t);}}}
 /**
  * Returns 1 when a job starts and 0 when one is already running.
  */
 public static int start(ServerPlayer p){if(jobs.containsKey(p.getUUID())){p.sendSystemMessage(Component.literal("Corpse recovery is already running."));return 0;}
  // Closes, for every viewer, any non-history corpse screen showing this player's deaths, so
  // nobody moves those items during recovery.
  for(ServerPlayer viewer:p.server.getPlayerList().getPlayers())if(viewer.containerMenu instanceof CorpseContainerBase menu&&!menu.isHistory()&&p.getUUID().equals(menu.getCorpse().getDeath().getPlayerUUID()))viewer.closeContainer();
  // Refreshes the ledger from each loaded corpse and the three corpse trackers in all levels
  // before the owner's ids are picked.
  for(ServerLevel l:p.server.getAllLevels()){for(Entity e:l.getAllEntities())if(e instanceof CorpseEntity)capture(e);importStored(l,NativeCorpses.Store.get(l).corpses);importStored(l,ShipCorpses.Store.get(l).corpses);importStored(l,TransitCorpses.Store.get(l).corpses);}
  // Claimed records stay in the list, so a rerun picks up items left over from an earlier one.
  Store s=Store.get(p.serverLevel());List<UUID>ids=s.records.entrySet().stream().filter(x->p.getUUID().equals(x.getValue().getUUID("Owner"))).map(Map.Entry::getKey).toList();jobs.put(p.getUUID(),new Job(ids));p.sendSystemMessage(Component.literal("Recovering your remaining corpse items…"));return 1;}
 /**
  * Finds the live corpse by entity UUID in any level, or null when it is not loaded.
  */
 private static CorpseEntity live(MinecraftServer server,UUID id){for(ServerLevel l:server.getAllLevels()){var e=l.getEntity(id);if(e instanceof CorpseEntity c)return c;}return null;}
 /**
  * Makes two passes over the main inventory: first it tops up matching stacks, then it fills empty
  * slots. The stack shrinks in place, so whatever is left stays in the Death. For example, 40
  * cobblestone beside a stack of 60 moves 4, then 36 into an empty slot.
  */
 private static void insert(ServerPlayer p,ItemStack stack){NonNullList<ItemStack>slots=p.getInventory().items;for(int pass=0;pass<2&&!stack.isEmpty();pass++)for(int i=0;i<slots.size()&&!stack.isEmpty();i++){ItemStack s=slots.get(i);if(pass==0?s.isEmpty()||!ItemStack.isSameItemSameComponents(s,stack):!s.isEmpty())continue;int move=Math.min(stack.getCount(),Math.min(p.getInventory().getMaxStackSize(),stack.getMaxStackSize())-s.getCount());if(move>0){if(s.isEmpty())slots.set(i,stack.copyWithCount(move));else s.grow(move);stack.shrink(move);}}p.getInventory().setChanged();}
 /**
  * All jobs share a 2 ms budget; per player and tick, at most 8 records and 128 stacks are
  * handled. An unclaimed record is claimed before any item moves, and its live body is emptied,
  * discarded and dropped from the other trackers. When the 128 cap cuts a death short while items
  * remain and a slot is free, its id returns to the front for the next tick. Otherwise its
  * leftover count adds to remaining. Jobs of offline players are dropped, and the summary is sent
  * once the queue empties.
  */
 static void tick(MinecraftServer server){long stop=System.nanoTime()+2_000_000L;for(Map.Entry<UUID,Job>e:List.copyOf(jobs.entrySet())){if(System.nanoTime()>=stop)break;ServerPlayer p=server.getPlayerList().getPlayer(e.getKey());if(p==null){jobs.remove(e.getKey());continue;}Job j=e.getValue();Store s=Store.get(p.serverLevel());int inserted=0,spawned=0;while(!j.ids.isEmpty()&&inserted<128&&spawned++<8&&System.nanoTime()<stop){UUID id=j.ids.removeFirst();CompoundTag t=s.records.get(id);if(t==null||!p.getUUID().equals(t.getUUID("Owner")))continue;CorpseEntity body=live(server,t.getUUID("Entity"));if(!t.getBoolean("Claimed")){if(body!=null){capture(body);t=s.records.get(id);}t=t.copy();t.putBoolean("Claimed",true);s.put(id,t);if(body!=null){clear(body.getDeath());body.discard();}for(ServerLevel level:server.getAllLevels()){NativeCorpses.Store.get(level).remove(t.getUUID("Entity"));ShipCorpses.Store.get(level).remove(t.getUUID("Entity"));TransitCorpses.Store.get(level).remove(t.getUUID("Entity"));}}Death d=Death.fromNBT(p.registryAccess(),t.getCompound("Death"));boolean any=false;for(List<ItemStack>l:inventories(d))for(ItemStack st:l)if(!st.isEmpty()&&inserted++<128){int before=st.getCount();insert(p,st);j.items+=before-st.getCount();any|=before!=st.getCount();}if(any)j.bodies.add(id);t=t.copy();t.put("Death",d.toNBT(p.registryAccess()));s.put(id,t);if(inserted>=128&&d.getAllItems().stream().anyMatch(x->!x.isEmpty())&&p.getInventory().getFreeSlot()!=-1){j.ids.addFirst(id);break;}j.remaining+=d.getAllItems().stream().mapToLong(ItemStack::getCount).sum();}p.inventoryMenu.broadcastChanges();if(j.ids.isEmpty()){long left=j.remaining;p.sendSystemMessage(Component.literal("Recovered "+j.items+" items from "+j.bodies.size()+" corpses."+(left>0?" "+left+" items remain safely stored. Make room and run /corpserecover again.":"")));jobs.remove(p.getUUID());}}}
}
