/*
 * Runs when the loader builds the mod and hands it the mod event bus. Three set-up calls come
 * first, and two of them take no bus. Then each content group registers on that same bus in a
 * fixed sequence. A static version lookup is also exposed.
 */
package com.obrolio.stellarascent;

import com.obrolio.stellarascent.network.SpaceNetwork;
import com.obrolio.stellarascent.physics.AutonomousShips;
import com.obrolio.stellarascent.world.BeaconShips;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.ModCreativeTabs;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.ModWorldgen;
import com.obrolio.stellarascent.world.TimeWarperSounds;
import com.obrolio.stellarascent.world.genetics.GeneticsContent;
import com.obrolio.stellarascent.world.oxygen.OxygenContent;
import com.obrolio.stellarascent.world.portal.PortalSounds;
import com.obrolio.stellarascent.world.starforge.StarforgeContent;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Entry point. Initializes the ship and network systems and registers each system's content on the mod bus.
 */
@Mod(StellarAscent.MOD_ID)
public final class StellarAscent {
    public static final String MOD_ID = "stellarascent";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Reads the version from the loaded mod's metadata; when no container matches MOD_ID the
     * Optional is empty and the literal fallback is returned.
     */
    public static String version() {
        return ModList.get().getModContainerById(MOD_ID)
                .map(c -> c.getModInfo().getVersion().toString())
                .orElse("development");
    }

    /**
     * Every register call below receives the bus passed in here, while the AutonomousShips and
     * BeaconShips init calls are given none.
     */
    public StellarAscent(IEventBus modBus) {
        SpaceNetwork.init(modBus);
        AutonomousShips.init();
        BeaconShips.init();
        OxygenContent.register(modBus);
        GeneticsContent.register(modBus);
        ModBlocks.register(modBus);
        StarforgeContent.register(modBus);
        TimeWarperSounds.register(modBus);
        PortalSounds.register(modBus);
        ModEntities.register(modBus);
        ModItems.register(modBus);
        ModCreativeTabs.register(modBus);
        ModWorldgen.register(modBus);
        LOGGER.info("Create: Universe initialized on NeoForge");
    }
}
