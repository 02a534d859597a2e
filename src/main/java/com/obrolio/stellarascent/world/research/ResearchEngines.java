/*
 * Works out research-based fuel and failure multipliers for thrusters and keeps them on the
 * thruster's controller block entity. Refresh resolves the owning player, claiming one if needed,
 * and writes multipliers taken from that owner's progress. The two getters read those values back
 * through the controller. The multipliers stay at 1 when there is no owner or research is
 * disabled.
 */
package com.obrolio.stellarascent.world.research;

import com.obrolio.stellarascent.physics.CelestialProtection;
import com.obrolio.stellarascent.physics.ThrusterFailures;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ResearchEngines{
 /**
  * Reads from the controller that ThrusterFailures finds, not from be itself, so every part of one
  * thruster shares the controller's fuel factor.
  */
 public static double fuel(AbstractThrusterBlockEntity be){return ((ResearchThruster)ThrusterFailures.controller(be)).stellar$fuelFactor();}
 /**
  * The failure factor is looked up through the same controller as fuel.
  */
 public static double failure(AbstractThrusterBlockEntity be){return ((ResearchThruster)ThrusterFailures.controller(be)).stellar$failureFactor();}
 // An unowned controller on an unprotected ship is claimed by the first player found aboard that ship.
 public static void refresh(AbstractThrusterBlockEntity be){if(!(be.getLevel() instanceof ServerLevel level)||!be.isController())return;UUID owner=ResearchService.owner(be);double fuel=1,failure=1;if(owner==null&&ResearchService.enabled(level)){SubLevel body=Sable.HELPER.getContaining(level,be.getBlockPos());if(body instanceof ServerSubLevel ship&&!CelestialProtection.protectedBody(ship))for(ServerPlayer player:level.players())if(HugeShipPhysics.occupied(player)==ship){owner=player.getUUID();ResearchService.owner(be,owner);break;}}if(owner!=null&&ResearchService.enabled(level)){ResearchProgress progress=ResearchService.progress(level,owner);fuel=progress.fuelFactor();failure=progress.failureFactor();}((ResearchThruster)be).stellar$researchFactors(fuel,failure);}
 private ResearchEngines(){}
}
