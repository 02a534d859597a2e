/*
 * Turns discovery scans and travel into research events. observed reads a scan record and emits
 * creature, terraforming and weather facts, and refresh replays every stored discovery through it
 * along with any recorded black-hole launch. Event ids are built from the planet number, the
 * environment seed, the route or the fixed value once, so replaying the same discovery is expected
 * to earn nothing new.
 */
package com.obrolio.stellarascent.world.research;

import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.PlanetWeather;
import com.obrolio.stellarascent.universe.TerraformAtmospheres;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import java.math.BigInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class ResearchExpeditions{
 /**
  * The id is used only for creature events. Planet events take their ids from the registry entry,
  * so scanning one world twice reuses the same id.
  */
 public static void observed(ServerPlayer player,String id,String category,CompoundTag scan){
  if(!ResearchService.enabled(player.level()))return;
  // The Megafauna flag must be set together with the category, so a host-planet record filed under
  // whale does not count.
  if(category.equals("whale")&&scan.getBoolean("Megafauna")&&scan.getBoolean("Whale"))ResearchService.event(player,"whales",id);
  if(category.equals("worm")&&scan.getBoolean("Megafauna")&&!scan.getBoolean("Whale"))ResearchService.event(player,"worms",id);
  // PlanetId must be present and valid before entry() is called. Otherwise getInt would read 0 and
  // credit entry 0.
  if((category.equals("planet")||category.equals("moon"))&&scan.getBoolean("Celestial")&&scan.contains("PlanetId")&&UniverseRegistry.valid(scan.getInt("PlanetId"))){
   UniverseRegistry.Entry entry=UniverseRegistry.entry(scan.getInt("PlanetId"));
   if(entry.spec().kind()==UniverseCatalog.Kind.STAR)return;
   TerraformAtmospheres atmospheres=TerraformAtmospheres.get(player.serverLevel());
   PlanetEnvironment environment=PlanetEnvironment.of(entry.spec());
   // The released amount is looked up by the environment seed, and the event uses that seed as its
   // id, so each terraformed body counts once.
   if(terraformed(entry.spec().kind(),environment.airless(),atmospheres.released(environment.seed()),TerraformAtmospheres.pressure(environment)))
    ResearchService.event(player,"terraformed_worlds",Long.toString(environment.seed()));
   // Traits are computed from the catalogue spec and never from text stored in the scan, so a
   // forged WeatherRare string earns nothing.
   PlanetWeather.RareTraits traits=PlanetWeather.traits(PlanetEnvironment.of(entry.spec()));
   if(traits.acidRain())ResearchService.event(player,"acid_worlds",Integer.toString(entry.planet()));
   if(traits.strongWinds())ResearchService.event(player,"gale_worlds",Integer.toString(entry.planet()));
  }
 }
 /**
  * All conditions must hold. For example, an airless moon with 5 units added and pressure 0.25
  * passes, while 0.19 fails, and so do NaN or infinity because of isFinite.
  */
 public static boolean terraformed(UniverseCatalog.Kind kind,boolean originallyAirless,BigInteger added,double pressure){return(kind==UniverseCatalog.Kind.PLANET||kind==UniverseCatalog.Kind.MOON)&&originallyAirless&&added.signum()>0&&Double.isFinite(pressure)&&pressure>=0.20;}
 /**
  * Both endpoints must be valid non-star worlds and different. For example, 3 to 3 fails, and so
  * does any trip to or from a star.
  */
 public static boolean betweenWorlds(int from,int to){return from!=to&&UniverseRegistry.valid(from)&&UniverseRegistry.valid(to)&&UniverseRegistry.entry(from).spec().kind()!=UniverseCatalog.Kind.STAR&&UniverseRegistry.entry(to).spec().kind()!=UniverseCatalog.Kind.STAR;}
 /**
  * The event id is the directed route, so 3 to 7 and 7 to 3 are separate ids.
  */
 public static void projector(ServerPlayer player,int from,int to){if(betweenWorlds(from,to))ResearchService.event(player,"projector_travel",from+"->"+to);}
 /**
  * The fixed id once makes repeated launches or refreshes produce one fact.
  */
 public static void warp(ServerPlayer player){ResearchService.event(player,"black_hole_warp","once");}
 public static void refresh(ServerPlayer player){
  if(!ResearchService.enabled(player.level()))return;
  for(CompoundTag record:DiscoveryData.get(player).records()){
   observed(player,record.getString("Id"),record.getString("Category"),record.getCompound("Scan"));
  }
  // A missing tag yields an empty compound, so BlackHoleLaunch reads false and only a slingshot
  // can trigger warp.
  CompoundTag fields=player.getPersistentData().getCompound("StellarAscentUniverseTravel");
  if(fields.getBoolean("BlackHoleLaunch")||HugeWorldRuntime.slingshot(player))warp(player);
 }
 private ResearchExpeditions(){}
}
