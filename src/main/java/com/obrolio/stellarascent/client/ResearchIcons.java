/*
 * Turns research and item ids into ItemStacks for display. item resolves an id to a registry item,
 * and node and mission choose which id to resolve. node uses a node's first blueprint item or a
 * fallback picked by id prefix, and mission uses a fixed table.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.research.ResearchCatalog;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

final class ResearchIcons {
    private ResearchIcons() {}
    /**
     * Ids without a namespace get the mod's own: "telescope" becomes "stellarascent:telescope",
     * while "minecraft:book" is left unchanged.
     */
    static ItemStack item(String id){return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id.contains(":")?id:"stellarascent:"+id)));}
    /**
     * A node with no blueprint items shows a shield if its id starts with "reliability" and a
     * thruster otherwise.
     */
    static ItemStack node(ResearchCatalog.Node node){String id=node.items().isEmpty()?(node.id().startsWith("reliability")?"minecraft:shield":"createpropulsion:thruster"):node.items().get(0);return item(id);}
    /**
     * Several missions share an icon, and any id not listed falls back to the same book used for
     * "briefing".
     */
    static ItemStack mission(ResearchCatalog.Mission mission){return item(switch(mission.id()){case "briefing"->"minecraft:book";case "rotation"->"create:shaft";case "air_network","terraform_atmosphere"->"oxygenator";case "suit"->"space_helmet";case "assembly"->"minecraft:iron_block";case "lift_off","first_space"->"createpropulsion:thruster";case "homecoming","foreign_landing"->"minecraft:grass_block";case "first_scan","charting","another_system"->"telescope";case "asteroid_scan","asteroid_chart"->"asteroid_surveyor";case "satellite"->"satellite";case "spacewalk"->"space_jetpack";case "repair"->"spanner";case "gravity"->"artificial_gravity_manipulator";case "solar"->"solar_panel";case "orbit","autopilot","arrival"->"astral_flight_assist";case "deep_world"->"dragon_compass";case "first_core","core_network","core_mastery"->"stellar_portal";case "antimatter"->"antimatter_bomb";case "life_scan","biodiversity"->"alien_scanner";case "dna"->"dna_extractor";case "pcr"->"pcr_machine";case "hybrid"->"hybridiser";case "space_whale"->"minecraft:heart_of_the_sea";case "space_worm"->"minecraft:nautilus_shell";case "black_hole_warp"->"minecraft:ender_eye";case "acid_world"->"minecraft:slime_ball";case "gale_world"->"minecraft:feather";case "projector_journey"->"stellar_portal";case "dark_matter"->"dark_matter";case "dark_propulsion"->"createpropulsion:thruster";case "prehistoric_return"->"frozen_specimen";case "new_life"->"lab_worktop";case "timer"->"redstone_timer";case "camera"->"camera_monitor";case "beacon"->"stellar_beacon";default->"minecraft:book";});}
}
