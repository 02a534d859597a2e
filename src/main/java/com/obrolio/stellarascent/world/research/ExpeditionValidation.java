/*
 * Checks on a live server that research missions for weather, wildlife and travel pay out only for
 * real discoveries and only once. The three public checks share one player's research progress and
 * look at its completed missions and point balance. scans asserts that neither travel mission is
 * done yet, while warp and portal assert that each one is. So scans must run first, and warp and
 * portal come only after a real black-hole launch and a real projector crossing. Any failed check
 * throws an IllegalStateException with its message.
 */
package com.obrolio.stellarascent.world.research;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.StellarCreaturePacket;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.PlanetWeather;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.discovery.DiscoveryService;
import com.obrolio.stellarascent.world.discovery.MegafaunaScans;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * scans first records every goal for all other missions except the two dark ones and the
 * expedition missions, so later point changes come only from the four scan missions. It then feeds
 * a body for registry entry 0 with hand-written acid and wind text, expecting no weather or
 * creature credit. Next it walks systems 0 to 4095, skipping stars, until it finds an acid world,
 * a windy world, a whale and a worm. It scans each only while that trait is still missing. It
 * expects exactly 400 points more, no change after two refreshes, and no travel mission completed.
 */
public final class ExpeditionValidation { public static void scans(ServerPlayer player){ResearchProgress p=ResearchService.progress(player); for(var m:ResearchCatalog.missions())if(!ResearchCatalog.EXPEDITION_MISSIONS.contains(m.id())&&!m.id().equals("dark_matter")&&!m.id().equals("dark_propulsion"))for(int i=0;i<m.goal();i++)p.record(m.fact(),"setup"+i); CompoundTag fake=DiscoveryService.body(player,UniverseRegistry.entry(0)); fake.putString("WeatherRare","Acid rain; strong winds"); DiscoveryService.celestial(player,fake,false); check(p.count("acid_worlds")==0&&p.count("gale_worlds")==0,"Weather labels fabricated a weather trait"); check(p.count("whales")==0&&p.count("worms")==0,"Host planet scan counted as a creature"); long before=p.points(); boolean acid=false,gale=false,whale=false,worm=false; for(int s=0;s<4096&&!(acid&&gale&&whale&&worm);s++)for(var entry:UniverseRegistry.inSystem(s)){ if(entry.spec().kind()==UniverseCatalog.Kind.STAR)continue; var traits=PlanetWeather.traits(PlanetEnvironment.of(entry.spec())); if(!acid&&traits.acidRain()||!gale&&traits.strongWinds()){var body=DiscoveryService.body(player,entry);DiscoveryService.celestial(player,body,false);acid|=traits.acidRain();gale|=traits.strongWinds();} if(!whale||!worm)for(StellarCreaturePacket e:MegafaunaScans.residents(player.serverLevel(),entry.planet())){if(e.whale()?!whale:!worm){DiscoveryService.celestial(player,MegafaunaScans.record(player.serverLevel(),e),false);whale|=e.whale();worm|=!e.whale();}}} check(acid&&gale&&whale&&worm,"Fixture catalogue lacks required wildlife/weather traits: acid="+acid+" gale="+gale+" whale="+whale+" worm="+worm); for(var id:List.of("acid_world","gale_world","space_whale","space_worm"))check(p.completed().contains(id),"Confirmed scan did not complete "+id); check(p.points()==before+400L,"Scan missions did not pay exactly once"); long paid=p.points(); ResearchExpeditions.refresh(player); ResearchExpeditions.refresh(player); check(p.points()==paid,"Existing discovery refresh repaid missions"); check(!p.completed().contains("black_hole_warp")&&!p.completed().contains("projector_journey"),"Observing a world counted as travel"); StellarAscent.LOGGER.info("EXPEDITION SCANS VERIFIED: real planetary and megafauna records, authoritative acid/wind traits, host scans do not count as creatures, false weather text rejected, four completed missions and one shared payout each, existing discoveries refresh without extra points");}
 /**
  * Re-sends the warp event after a real launch and expects the balance to stay the same.
  */
 public static void warp(ServerPlayer player){ResearchProgress p=ResearchService.progress(player);check(p.completed().contains("black_hole_warp"),"Real black-hole launch did not complete mission");long paid=p.points();ResearchExpeditions.warp(player);check(p.points()==paid,"Repeated boost evidence paid again");StellarAscent.LOGGER.info("EXPEDITION WARP VERIFIED: actual black-hole launch completed its mission once");}
 /**
  * Once every mission is done, the balance must equal ResearchCatalog.totalCost() exactly.
  */
 public static void portal(ServerPlayer player){ResearchProgress p=ResearchService.progress(player);check(p.completed().contains("projector_journey"),"Real projector crossing did not complete mission");check(p.points()==ResearchCatalog.totalCost(),"All missions did not exactly fund research: "+p.points());StellarAscent.LOGGER.info("EXPEDITION PORTAL VERIFIED: real projector crossing completed its mission; repeated player and craft trips leave the complete mission wallet at {} AP",p.points());}
 /**
  * Throws instead of logging so that a failed check halts the caller.
  */
 private static void check(boolean value,String message){if(!value)throw new IllegalStateException(message);} private ExpeditionValidation(){}}
