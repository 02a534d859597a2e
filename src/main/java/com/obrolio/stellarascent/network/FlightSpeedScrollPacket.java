/*
 * Turns mouse-wheel input from a client into a smooth change of a creative player's space flight
 * speed on the server. Each accepted wheel value sets a per-player ramp in a shared map keyed by
 * UUID. Each server tick then eases the stored speed from its start toward the target over four
 * game ticks, saving and syncing it at every step. A ramp is dropped when it finishes, when the
 * player is gone, when creative space flight is off, or when something other than the ramp changed
 * the speed.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.FlightSpeedScroll;
import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid="stellarascent")
public record FlightSpeedScrollPacket(double wheel)implements CustomPacketPayload{
public static final Type<FlightSpeedScrollPacket>TYPE=new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent","flight_speed_scroll"));
public static final StreamCodec<RegistryFriendlyByteBuf,FlightSpeedScrollPacket>STREAM_CODEC=StreamCodec.ofMember((p,b)->b.writeDouble(p.wheel),b->new FlightSpeedScrollPacket(b.readDouble()));
private static final Map<UUID,Ramp>ramps=new HashMap<>();
/**
 * from and target bound the ease, and tick is the game time the ramp began. applied is the last
 * speed this ramp wrote, used to detect changes from elsewhere.
 */
private record Ramp(double from,double target,long tick,double applied){}
public static void handleServer(FlightSpeedScrollPacket p,IPayloadContext c){c.enqueueWork(()->{var pl=c.player();if(pl instanceof ServerPlayer sp)adjust(sp,p.wheel);});}
/**
 * Input is ignored unless the player is in creative with space flight on. Non-finite, zero and
 * over-1000 wheel values are also ignored.
 */
private static void adjust(ServerPlayer p,double wheel){var data=SpaceData.load(p);if(!(p.isCreative()&&data.spaceFlyEnabled)||!Double.isFinite(wheel)||wheel==0||Math.abs(wheel)>1000)return;
// If the stored speed is still what the last ramp wrote, the new scroll builds on that ramp's
// target. Quick repeated scrolls therefore accumulate instead of restarting from a midway speed.
var old=ramps.get(p.getUUID());double current=old!=null&&old.applied==data.spaceFlySpeed?old.target:data.spaceFlySpeed;
// The target is capped at 640 in build flight and at 1e22 otherwise. The ramp starts now from the
// currently stored speed.
ramps.put(p.getUUID(),new Ramp(data.spaceFlySpeed,Math.min(data.buildFlight?640:1e22,FlightSpeedScroll.adjust(current,wheel)),p.serverLevel().getGameTime(),data.spaceFlySpeed));}
@SubscribeEvent
public static void tick(ServerTickEvent.Post e){var it=ramps.entrySet().iterator();while(it.hasNext()){var en=it.next();var p=e.getServer().getPlayerList().getPlayer(en.getKey());Ramp r=en.getValue();if(p==null){it.remove();continue;}var d=SpaceData.load(p);
// A stored speed that differs from applied means another path set the speed, so the ramp yields
// and is removed.
if(!(p.isCreative()&&d.spaceFlyEnabled)||d.spaceFlySpeed!=r.applied){if(Boolean.getBoolean("stellarascent.hugeClientCommandFlight"))StellarAscent.LOGGER.info("WHEEL RAMP CANCELLED: actual={} applied={} enabled={}",d.spaceFlySpeed,r.applied,d.spaceFlyEnabled);it.remove();continue;}
// Example: for a ramp started at game time 100, tick 102 gives fraction 0.5 to ease.
double fraction=(p.serverLevel().getGameTime()-r.tick)/4.0;d.spaceFlySpeed=FlightSpeedScroll.ease(r.from,r.target,fraction);d.save(p);SpaceNetwork.syncFlight(p,false);
// Recording the speed just written as applied lets the next tick's mismatch check pass.
if(Boolean.getBoolean("stellarascent.hugeClientCommandFlight"))StellarAscent.LOGGER.info("WHEEL RAMP SAMPLE: fraction={} speed={} target={}",fraction,d.spaceFlySpeed,r.target);if(fraction>=1)it.remove();else en.setValue(new Ramp(r.from,r.target,r.tick,d.spaceFlySpeed));}}
public static void forget(UUID id){ramps.remove(id);}public static void reset(){ramps.clear();}
@Override public Type<? extends CustomPacketPayload>type(){return TYPE;}}
