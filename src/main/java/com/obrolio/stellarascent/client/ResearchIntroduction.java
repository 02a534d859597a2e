/*
 * Supplies fixed introductory guide content as a constant list in display order. The class holds
 * no state beyond this list and cannot be instantiated, so the list is read through the static
 * field. Each entry pairs a namespaced item id for its icon with a title and a body. The titles
 * and bodies are plain English literals rather than translation keys, so they are not localised.
 * Changing the guide means editing, adding or reordering entries in this single list.
 */
package com.obrolio.stellarascent.client;

import java.util.List;

/** Introductory guide sections, each with an icon item id, a title and body text. */
final class ResearchIntroduction {
    /**
     * The private constructor prevents instances, since the class only holds a constant.
     */
    private ResearchIntroduction() {}

    /**
     * Every icon in the list includes a namespace, so ResearchIcons.item would resolve each one as
     * written without adding the mod's namespace.
     */
    record Section(String icon, String title, String text) {}

    /**
     * List.of gives an unmodifiable list that rejects null entries, and its order is the order
     * shown; there are nine sections.
     */
    static final List<Section> SECTIONS = List.of(
            new Section("minecraft:grass_block","Welcome to Create: Universe","Build a spacecraft with Create, leave your home planet Aster, and explore a physical universe. Start with Launch school when you are ready; select a mission to open its guide."),
            new Section("stellarascent:telescope","A universe generated from your world seed","Your world seed shapes galaxies, star systems, planets, moons, asteroids, terrain and alien life. Planets begin at varied positions around their stars and have different gravity, climates, weather and atmospheres. Water and low gravity favour larger lifeforms; thin air makes flying wildlife rarer. Your adventure begins on Aster; use a telescope and scanner to learn about the worlds beyond it."),
            new Section("createpropulsion:thruster","Spaceflight uses physics","Planets move and rotate, gravity changes across their surfaces, and spacecraft carry momentum. Thruster placement, mass and available thrust affect acceleration, turning and stopping. Propellers and sails need atmosphere; thin air weakens them, while rocket thrusters can operate in vacuum. Scan a planet to check its atmosphere before visiting."),
            new Section("stellarascent:space_helmet","Prepare before leaving the atmosphere","Take a filled space helmet, fuel, a jetpack or tether system, and a Spanner. Oxygenators, gas pipes, pumps and tanks support life aboard your ship. Random debris can disable thrusters in space: repair them with a Spanner for three seconds. Research improves reliability and fuel efficiency."),
            new Section("stellarascent:dragon_compass","Explore beneath the surface","Explore a planet's crust, descend through its Nether and End layers, and defeat its Ender Dragon to open a teleporter to the core. Entering the core activates it for your team. Use its gateway to reach the planet's surface or orbit, or another activated planet. Prepare a filled helmet and a jetpack or spacecraft before departing into orbit."),
            new Section("stellarascent:alien_scanner","Discover, study and refine","Hold the Alien Scanner in your offhand while looking through a telescope in your main hand to scan distant astral bodies. Use the scanner alone to study nearby life and objects. Survey asteroids for hazards and resources, sample alien life, vanilla mobs, plants and trees in your laboratory, combine their DNA—including plant-animal hybrids— revive prehistoric aliens, and explore unusual weather and space creatures. Later, a Starforge on a star refines antimatter into dark matter for exceptionally long-lasting propulsion."),
            new Section("stellarascent:astral_flight_assist","Build an autonomous spacecraft","Flight Assist steers using your spacecraft's controls and thrusters. Choose a destination and travel, landing or orbit settings. Use redstone to switch autopilot on and off, and combine arrival signals with timers to plan a sequence of manoeuvres. Autonomous spacecraft can complete missions far from players. Pack enough fuel and life support, and provide thrusters for braking."),
            new Section("minecraft:book","Missions, blueprints and your team","Follow missions to learn the equipment and earn Astral Points. Spend your points in the Research tree to unlock crafting blueprints and upgrades. Select a research requirement to open its guide. Join a team to share missions, points and research with other players. Completing every mission earns enough points to unlock the whole tree."),
            new Section("simulated:creative_physics_staff","Master the universe","Complete every mission to research creative equipment and the Time Warper. The Creative physics staff can move whole planets, stars, moons, asteroids and black holes as well as spacecraft. Use its astral movement keybind to enable or disable control of celestial bodies. The Time Warper sends the universe forward by a duration you choose."));
}
