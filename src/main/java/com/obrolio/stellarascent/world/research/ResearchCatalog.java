/*
 * Holds a fixed catalogue of tutorial missions and research nodes, built once in a static
 * initializer and checked before the class can be used. The task and node helpers append records
 * to two static lists in declaration order. Node helper calls take comma-separated parent and
 * mission strings, which are split into lists, and short item names, which get the stellarascent
 * namespace. After the last entry, validate requires that node costs and mission rewards add up to
 * the same total, that every prerequisite refers to an entry declared earlier, and that no item is
 * unlocked by two nodes. Callers then read the catalogue through unmodifiable views and linear
 * lookups by mission id, node id or item id.
 */
package com.obrolio.stellarascent.world.research;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Catalogue of tutorial missions and the research nodes their AP rewards fund. */
public final class ResearchCatalog {
    /**
     * Seven chapter names. The chapter numbers passed to task and node below run from 0 to 6,
     * which matches these seven entries, with 6 used only by the final creative nodes; validate
     * does not check that a chapter number is in range.
     */
    public static final List<String> CHAPTERS = List.of("Launch school", "Exploration", "Engineering", "Planet cores", "Alien science", "Automation", "Creative");

    /**
     * One mission. It keeps the condition fact key and the count goal, and the requires list holds
     * mission ids. Validate needs goal to be at least 1, reward to be zero or more, and every
     * required id to be declared no later than this mission. Several missions share one fact key
     * with rising goals, for example "cores" with goals 1, 3 and 5, or "celestial" with 1 and 5.
     */
    public record Mission(String id, String title, int chapter, String guide, String objective, String fact, int goal, int reward, List<String> requires) {}
    /**
     * One research node. Parents and missions are lists split from comma-separated strings. Items
     * are namespaced item ids, unique across all nodes. Column and row are stored as given;
     * validate does not check them.
     */
    public record Node(String id, String title, int chapter, String guide, int cost, List<String> parents, List<String> missions, List<String> items, int column, int row) {}

    /**
     * Missions in declaration order. The order matters because validate only accepts prerequisites
     * that were already added, and mission() returns the first match. This list stays mutable
     * internally, and outside code gets it only as an unmodifiable view.
     */
    private static final List<Mission> tasks = new ArrayList<>();
    /**
     * Research nodes in declaration order. Parent references are checked against this order in the
     * same way as mission prerequisites.
     */
    private static final List<Node> nodes = new ArrayList<>();

    /**
     * Six mission ids, each matching a task declared in the static block. Validate does not check
     * this list, so if one of those tasks is renamed, this list must be edited by hand.
     */
    public static final List<String> EXPEDITION_MISSIONS = List.of("space_whale", "space_worm", "black_hole_warp", "acid_world", "gale_world", "projector_journey");

    static {
        // Static initializers run in textual order, so tasks, nodes and EXPEDITION_MISSIONS are
        // already assigned when this block starts; moving the block above them would make the
        // first task() call hit a null list. Arguments are id, title, chapter, guide, objective,
        // fact key, goal, reward, then the required mission ids. The root mission has no
        // requirements.
        task("briefing","Your first flight plan",0,"Welcome to Astral Research. Complete missions to earn Astral Points (AP), then choose blueprints in the Research tab. Your team shares missions, points and upgrades. Start with Life support and Survey equipment. Basic Create machinery, ship assemblers, thrusters and the spanner are available from the beginning.","Open this journal","journal",1,50);
        task("rotation","Power before propulsion",0,"Create machines use rotational power. Make a shaft and connect a water wheel or another rotation source. Shafts transmit rotation; cogs change its direction and speed. Use Ponder on unfamiliar machinery.","Obtain a Create shaft","shaft",1,50,"briefing");
        task("air_network","Bring your own atmosphere",0,"Research Life support. Build an oxygenator, gas tank, gas pipes and a pressure pump. The oxygenator's shaft is on its back: clockwise collects air, anticlockwise disperses it. Use pipes and a powered pump to move gas. A sealed cabin needs a dispersed supply.","Obtain an oxygenator, gas tank, gas pipe and pressure pump","air_network",1,180,"rotation");
        task("suit","A breathable space suit",0,"Fill a space helmet at a gas tank and wear it before leaving the atmosphere. Carry enough air for the return trip. A sealed chestplate or jetpack completes your protection. Check the helmet's oxygen bar; an empty helmet cannot keep you alive.","Wear a helmet with at least 60 seconds of oxygen","helmet_air",1,140,"air_network");
        task("assembly","A ship of your own",0,"Assemble a connected hull using a physics assembler. Fit a seat and thrusters. Power/control the engines using redstone, a linked controller or a configured typewriter. Keep thrust aligned with the centre of mass and provide braking in the opposite direction.","Sit in an assembled spacecraft","ship",1,220,"rotation");
        task("lift_off","Leave the ground",0,"Take your assembled spacecraft more than 64 blocks above the surface. Test steering and braking while a safe landing is still close. Research Flight instruments for a flight assistant, speedometers, gravimeter and inertial brake. Before going to space, research EVA equipment and pack a Spanner, filled space jetpack, filled helmet and a rope/tether system with a winch. Tiny debris can disable each thruster independently in space; be ready to spacewalk and repair it.","Fly a spacecraft above 64 blocks","flight",1,270,"assembly");
        // Two prerequisites. Both "suit" and "lift_off" appear above this line, which satisfies
        // the declared-earlier check in validate.
        task("first_space","Beyond the atmosphere",0,"Fly your spacecraft beyond the planet's atmosphere. Thrusters, fuel, oxygen and a route home all matter. WARNING: take a Spanner, filled jetpack and helmet, plus a rope/tether and winch before leaving the atmosphere. In space, debris can disable thrusters independently, averaging about five hours per engine before upgrades; several can fail together. Cracks, smoke and an impact sound mark a fault. Right-click with a Spanner and stay in reach for three seconds to repair it. Space preserves momentum: stopping an engine does not stop a ship. The flight assistant reports speed relative to its target.","Reach space aboard a spacecraft","space",1,580,"suit","lift_off");
        task("homecoming","Bring the crew home",0,"Return to the starting planet after reaching space. Use the flight assistant's travel mode for landing, provide enough braking thrust, and slow down before touching the surface. Keep your seat until the spacecraft is safely on the surface.","Return a spacecraft to Aster's surface after a spaceflight","home",1,450,"first_space");
        task("first_scan","Put a world on the map",1,"Research Survey equipment. Put the Alien Scanner in your offhand and hold the telescope in your main hand. Look through the telescope at an astral body and keep aiming until the scan finishes. This lets you scan distant planets, moons, stars and other astral bodies. Use the scanner on its own to study nearby life and objects. The discovery menu keeps your team's observations and lets you name and track them.","Record a celestial observation","celestial",1,140,"briefing");
        task("charting","Know your neighbourhood",1,"Observe different planets, moons and stars. A planet's sky position changes with its orbit. Use the discovery catalogue to compare destinations before travelling; temperature, gravity and atmosphere affect preparation.","Record 5 different celestial bodies","celestial",5,320,"first_scan");
        task("foreign_landing","An alien horizon",1,"Land on another planet or moon. Approach with enough fuel to brake and return. Survey the environment before opening the cabin. Visiting distinct worlds advances your missions; mission rewards fund the entire research tree.","Visit another world's surface","lands",1,720,"first_space");
        task("asteroid_scan","Small worlds, real danger",1,"Scan an asteroid. Research Orbital survey to build a satellite and asteroid surveyor. Connect satellite, surveyor and power by wire. Compare collision chance, distance, size and speed; the redstone alert uses collision threat above 1%.","Record an asteroid","asteroids",1,220,"first_scan");
        task("asteroid_chart","Watch the moving rocks",1,"Track several distinct asteroids. Small bodies can still be dangerous at high speed. Stale survey rows retain their last reading; live rows come from a powered, connected satellite.","Record 10 different asteroids","asteroids",10,580,"asteroid_scan");
        task("satellite","Eyes in orbit",1,"Build a satellite and asteroid surveyor after researching Orbital survey. Supply power through wires and use the surveyor's name filter and numeric sorts. Satellites receive and relay data.","Obtain a satellite and asteroid surveyor","survey_station",1,400,"asteroid_scan");
        task("another_system","Under another sun",1,"Travel aboard a spacecraft to another star system. Check your destination and supplies before committing to the journey. Distinct systems advance the mission; repeating a visit does not earn more points.","Reach a different star system in a spacecraft","systems",1,1300,"foreign_landing");
        task("spacewalk","Step outside",2,"Research EVA equipment. Fill and equip a space jetpack and helmet. Attach a rope to the spacecraft before leaving its cabin. Bring a Spanner for disabled thrusters. Use controlled bursts, keep air in reserve and use the winch to manage your tether. Rope cutters release unwanted connections.","Spacewalk outside a spacecraft with a filled helmet","eva",1,400,"first_space");
        task("repair","Your ship needs you",2,"Microscopic space debris can disable a thruster without destroying it. Find the cracked, smoking engine and right-click it with a spanner. Stay within reach with the spanner in hand for three seconds. Reliability research reduces future failures.","Repair a debris-damaged thruster","repair",1,540,"spacewalk");
        task("gravity","Make a floor in space",2,"Research Cabin gravity and craft an artificial gravity manipulator. Supply power by wire. Its field gives your cabin a local down direction, affecting occupants and floating cargo. Use a gravimeter to inspect acceleration.","Craft an artificial gravity manipulator","craft:stellarascent:artificial_gravity_manipulator",1,360,"first_space");
        task("solar","Fuel is not the only power",2,"Research Solar power and build a solar panel. Panels supply electrical energy when exposed to their star. Route that power through wires to instruments, laboratory machines or other electrical consumers.","Craft a solar panel","craft:stellarascent:solar_panel",1,220,"rotation");
        task("orbit","A stable orbit",2,"Select a planet and enable the flight assistant's Orbit mode. It uses the available engines to correct drift and may turn the ship to use stronger propulsion. A stable orbit reports ORBITING. Keep fuel and a route home available.","Maintain an ORBITING flight-assistant state for 10 seconds","orbit",1,630,"first_space");
        // The guide text contains paragraph breaks as embedded newlines. The fact key
        // "research:deep_expeditions" names the node id declared further down; nothing in this
        // class checks that the two stay in sync.
        task("deep_world","The world beneath your feet",3,"A planet is layered from the outside inward: surface and crust, then the Nether layer, then the End layer, with its core at the centre. These are physical layers inside that planet. Other planets have their own interiors.\n\nDescend carefully through the crust into the Nether: gravity changes direction at the boundary. Beyond the Nether's obsidian roof is the deeper End layer. Bring a suitable pickaxe, combat gear, food and a route back. Research Deep expeditions and craft a dragon compass to locate this planet's Ender Dragon.","Research Deep expeditions","research:deep_expeditions",1,140,"lift_off");
        task("first_core","Wake a planetary core",3,"Reach the planet's End layer and follow the dragon compass to its Ender Dragon. Defeating that dragon opens a teleporter in the arena's exit podium. Step through this teleporter to reach the centre of the same planet. Entering the core activates it for your whole team.\n\nThe core has its own travel gateway and monitor. Use this gateway to return to the planet's surface, depart into its orbit, or travel to another planet whose core your team has activated. Prepare a filled helmet and a jetpack or spacecraft before choosing Orbit.","Defeat a planet's Ender Dragon and enter its core","cores",1,1000,"deep_world");
        task("core_network","A network of worlds",3,"Use the travel gateway inside an activated core. At its monitor, select the current planet and set Arrival to Surface or Orbit to leave that planet's interior. To visit another planet, select any world whose core your team has activated, then choose Core, Surface or Orbit as the arrival point. Choose Open core portal, then walk through the open aperture to travel.\n\nExpand the network by defeating the Ender Dragon and entering the core on three different planets. Your team shares every activated destination. Core gateways research also unlocks the buildable Stellar Portal projector for your own portal routes.","Activate 3 different planetary cores","cores",3,1400,"first_core","foreign_landing");
        task("core_mastery","Keep exploring",3,"Repeat the full expedition on five different planets: explore the Nether and End layers, defeat that planet's Ender Dragon, then take its teleporter into the core to activate it. Each new activation adds that planet to your team's shared travel network.\n\nFrom a core gateway, you can choose your current planet's Surface or Orbit, or select another activated planet and its Core, Surface or Orbit. Prepare a filled helmet and a jetpack or spacecraft for an Orbit arrival, and plan a safe landing when visiting a surface. Only distinct planetary cores advance this mission.","Activate 5 different planetary cores","cores",5,1600,"core_network");
        task("antimatter","Handle with care",3,"Research Antimatter engineering after exploring and activating a core. Process antimatter ore, then craft an antimatter bomb. Keep construction speeds low: a bomb's collision trigger requires an impact of at least 100 blocks/s (5 blocks per tick). A flight assistant in Impact mode deliberately does not brake at its target.","Craft an antimatter bomb","craft:stellarascent:antimatter_bomb",1,630,"first_core","asteroid_scan");
        task("dark_matter","A new state of matter",3,"Find rare antimatter ore deep inside asteroid carriers or occasional impact deposits. Mine it with a netherite pickaxe; Silk Touch ore can be smelted or blasted into antimatter. Research Stellar refining and place a Starforge on a star's outer surface. Insert antimatter: stellar power refines one into one dark matter in 20 seconds, without fuel. Dark matter is its own exotic state, held in Create tanks as though it were a fluid.","Obtain dark matter","dark_matter",1,1250,"antimatter");
        task("dark_propulsion","Propulsion beyond chemistry",3,"Right-click a Create fluid tank with dark matter to add one unit (1,000 mB), or shift-right-click to add as many whole items as fit. Use Create pipes and pumps to supply liquid or liquid vector thrusters. Dark matter lasts 1,000 times longer per equal volume than the best other finite liquid fuel, without multiplying thrust. Efficient propulsion research still improves consumption. Run a supplied engine to complete the mission.","Run a thruster using dark matter","dark_matter_burn",1,720,"dark_matter");
        task("life_scan","You are not alone",4,"Use the alien scanner on a plant or alien. The team's discovery records preserve observations and names. Biological research starts with examining living things before extracting or changing DNA.","Scan an alien or plant","life",1,180,"first_scan");
        task("biodiversity","A living catalogue",4,"Record different plants and alien species. Compare their traits in the scanner, and use the microscope later to inspect DNA. Unique observations count; rescanning the same specimen does not increase this objective.","Record 5 different plants or alien species","life",5,400,"life_scan");
        task("dna","A sample, not a guess",4,"Research Field biology. Use the DNA extractor on a plant or alien to obtain a sample. Examine the sample in a microscope: drag to explore the cell, scroll to zoom, and keep the pointer over a magnified structure for two seconds to identify its trait. Discovered traits stay with the sample. Powered thawing blocks recover DNA from frozen specimens. Connect electrical power with wires where required.","Extract a DNA sample","dna",1,360,"life_scan");
        task("pcr","Copy a genetic sample",4,"Research Genetic laboratory. Supply wire power to a PCR machine, insert DNA and collect the copied sample. PCR amplifies an existing sample; it does not create a new species.","Complete a PCR operation","pcr",1,400,"dna");
        task("hybrid","Combine compatible life",4,"Combine two different DNA samples in a hybridiser: mob with mob, plant with plant, or plant with mob. Vanilla mobs, crops, flowers and trees can be sampled too; Biomes O’ Plenty plants are supported when installed. Offspring inherit animal body parts, plant foliage, skin patterns, temperament and traits. Related organs stay together, giving families recognisable features; occasional mutations introduce new variation. Examine the result in a microscope and scan the offspring to learn its behaviour. Plant–animal crosses have an equal chance of rooted plants or mobile creatures, both carrying traits and features from both parents. A lab worktop combines mobile offspring DNA with an egg, or rooted offspring DNA with a suitable seed. Sneak-right-click a mature plant-animal hybrid with an empty hand to harvest its produce or fibres.","Create a hybrid DNA sample","hybrid",1,540,"pcr");
        task("new_life","From research to life",4,"Use a lab worktop to produce a DNA egg or seed. Hatch or plant it safely, and keep your original samples so future experiments can be compared. Your team's knowledge remains available after the expedition.","Produce a DNA egg or seed at a lab worktop","lab_product",1,630,"hybrid");
        task("prehistoric_return","Back from extinction",4,"Recover a frozen prehistoric alien from underground using Silk Touch; mining without it loses the specimen. Put the specimen in a powered Thawing Block for two minutes to recover its DNA. Inspect it in a microscope and keep a PCR backup if desired. Combine the recovered DNA with an egg at a Lab Worktop, then right-click with the DNA egg to hatch a living prehistoric alien. Prepare a safe habitat first: aquatic species need water and flying species need room. The baby grows up over 20 minutes. A successful hatch completes this mission; collecting a specimen or making an egg alone does not.","Hatch a living prehistoric alien from a DNA egg","prehistoric_hatch",1,1000,"dna");
        task("autopilot","Let the assistant fly",5,"Research Flight instruments. Configure the assistant's destination, mode and control bindings, then enable autopilot. Redstone can engage or disengage the saved settings. Leave enough fuel for both acceleration and braking.","Engage a configured flight assistant","autopilot",1,320,"lift_off");
        task("timer","Time a signal",5,"Research Mission automation. A timer acts like a repeater with a configurable delay: both on and off changes pass through after that delay. Set seconds, minutes, days or longer, then feed it a redstone signal.","Make a timer emit a delayed redstone signal","timer",1,400,"autopilot");
        task("arrival","A mission that hands over",5,"Set the flight assistant to emit a signal within a chosen range of its target. You can also stop that assistant on arrival. Wire its signal through a timer to another flight assistant with an orbit or return-home plan. Mission ships stay loaded while their active plans or timers require it.","Trigger a flight assistant's target-range signal","arrival",1,900,"timer","first_space");
        task("camera","Watch from a distance",5,"Research Remote observation. Place a camera, connect its power where required, and use a camera monitor to observe its view. A camera SSD preserves the camera's link. Monitor the mission without needing to ride it.","Craft a camera monitor","craft:stellarascent:camera_monitor",1,270,"autopilot");
        task("beacon","Give your destination an address",5,"Research Remote observation and build a stellar beacon. Name and configure it at your destination. The flight assistant can target a beacon, giving automated missions a more precise destination than an entire planet.","Craft a stellar beacon","craft:stellarascent:stellar_beacon",1,270,"autopilot");
        // These chapter 1 missions come after the chapter 5 ones. Validation depends only on
        // declaration order, not on chapter, so they are accepted because "first_scan",
        // "first_space" and "first_core" were added earlier.
        task("space_whale","A whale among the stars",1,"Search planetary skies and orbital space for a Stellar whale. Use the telescope or Alien Scanner to finish a scan of the whale itself. Its individual entry appears in your shared discovery catalogue. Scanning only its host planet does not complete this mission.","Record a Stellar whale","whales",1,630,"first_scan");
        task("space_worm","The world-eating worm",1,"Look for the giant world-eating worm, also known as the space worm, on alien worlds. It tunnels underground and periodically breaches the surface. Use the telescope or Alien Scanner to record the creature itself while visible; a scan of its host planet alone does not count.","Record a world-eating worm","worms",1,720,"first_scan");
        task("black_hole_warp","Ride the black-hole slingshot",1,"Find a black hole and plan a route through its inner slingshot region. Entering it launches you or your spacecraft at 10,000 light-years per second. Fly through the slingshot region to complete this mission. Pack fuel, oxygen and repair equipment before the journey.","Receive a black-hole warp-speed launch","black_hole_warp",1,1170,"first_space");
        task("acid_world","A corrosive forecast",1,"Scan planets and moons until their climate catalogue reveals the rare acid-rain trait. Check Rare weather in the discovery entry. Green acid rain can poison exposed travellers: bring a sealed suit and shelter. A confirmed planetary scan completes this mission even when the sky is currently clear.","Discover a world with acid-rain weather","acid_worlds",1,540,"first_scan");
        task("gale_world","World of strong winds",1,"Scan planets and moons to find the strong-wind trait in their Rare weather information. Gust fronts can push spacecraft, so provide braking thrust and keep a tether and jetpack for exterior work. The world's weather trait counts; you do not have to wait for a storm.","Discover a world with strong-wind weather","gale_worlds",1,540,"first_scan");
        task("projector_journey","Between worlds by portal",3,"Research Core gateways, craft a Stellar Portal projector and supply live electrical power through a connector and wire. Activate the destination world's core, choose it in the projector menu, then open the portal. Walk or fly a spacecraft through to another planet or moon. Opening a portal or travelling within the same world does not complete this mission.","Cross a projector portal to another world","projector_travel",1,780,"first_core");

        // Node arguments are id, title, chapter, guide, cost, parents as a comma string ("" for
        // none), gating missions as a comma string, column, row, then item names. Names without a
        // colon are prefixed, so "oxygenator" is stored as "stellarascent:oxygenator".
        node("life_support","Life support",0,"Blueprints for collecting, storing and moving air, and for a protected space suit. Research this before your first launch.",50,"","briefing",0,0,"oxygenator","gas_tank","gas_pipe","pressure_pump","space_helmet","sealed_iron_chestplate","oxygen_sensor");
        node("flight_instruments","Flight instruments",0,"Unlock the camera monitor, speedometers, gravimeter, inertial brake and flight assistant. Build your first spacecraft with basic engines and an assembler, then add instruments. The brake and assistant need antimatter from asteroid mining.",180,"","assembly",1,1,"astral_flight_assist","flight_brake","space_speedometer","pocket_speedometer","gravimeter","camera_monitor");
        node("eva_equipment","EVA equipment",0,"Build a space jetpack and rope cutters. Fill the jetpack with compressed air, carry a helmet and tether yourself before working outside.",180,"life_support","lift_off",2,0,"space_jetpack","rope_cutters");
        node("solar_power","Solar power",0,"Generate electrical power from starlight for ship systems and wired machinery.",150,"","rotation",1,2,"solar_panel");
        node("survey_equipment","Survey equipment",1,"Scan distant astral bodies by looking through a telescope in your main hand with the Alien Scanner in your offhand. Use the scanner alone to study nearby life and objects.",50,"","briefing",0,0,"telescope","alien_scanner");
        node("orbital_survey","Orbital survey",1,"Connect a powered satellite and asteroid surveyor to track nearby rocks and collision threats.",400,"survey_equipment,solar_power,flight_instruments","asteroid_scan",1,0,"satellite","asteroid_surveyor");
        node("cabin_gravity","Cabin gravity",2,"Artificial gravity manipulators give your spacecraft's cabin a useful local floor.",250,"flight_instruments","first_space",0,2,"artificial_gravity_manipulator");
        // This node has no items. It unlocks no blueprint and carries only its cost, chapter
        // position and gating mission, and it still counts toward totalCost.
        node("reliability_1","Debris shielding I",2,"Reduce the random thruster failure chance by 25%. A healthy engine averages about 6 hours 40 minutes of exposure in space.",250,"","first_space",0,0);
        node("reliability_2","Debris shielding II",2,"Reduce the base thruster failure chance by 50% in total. A healthy engine averages about 10 hours in space.",450,"reliability_1","repair",1,0);
        node("reliability_3","Debris shielding III",2,"Reduce the base thruster failure chance by 75% in total. A healthy engine averages about 20 hours in space.",750,"reliability_2","core_network",2,0);
        node("efficiency_1","Efficient propulsion I",2,"Use 10% less liquid fuel, oxidizer, solid fuel or ion-thruster energy for the same thrust.",200,"","first_space",0,1);
        node("efficiency_2","Efficient propulsion II",2,"Reduce thruster fuel and energy consumption by 20% in total, without changing thrust.",400,"efficiency_1","foreign_landing",1,1);
        node("efficiency_3","Efficient propulsion III",2,"Reduce thruster fuel and energy consumption by 30% in total, without changing thrust.",650,"efficiency_2","core_network",2,1);
        node("deep_expeditions","Deep expeditions",3,"Learn the planet's interior route: crust, Nether layer, End layer and central core. Craft a dragon compass to find its Ender Dragon. Defeat the dragon to open the podium teleporter, then enter the core to activate it for your team.",250,"","lift_off",0,0,"dragon_compass");
        node("core_gateways","Core gateways",3,"Build Stellar Portal projectors for custom routes between activated worlds. Use the travel gateway inside an activated core: use its monitor to choose that planet's Surface or Orbit, or the Core, Surface or Orbit of another planet activated by your team. Activate new destinations by defeating their Ender Dragon and entering their core.",500,"deep_expeditions","first_core",1,0,"stellar_portal");
        // A comma string with two missions: csv("first_core,foreign_landing") yields the list
        // [first_core, foreign_landing].
        node("antimatter_engineering","Antimatter engineering",3,"Build antimatter bombs for deliberate high-speed impacts. Plan the launch and its flight-assistant impact target carefully.",650,"orbital_survey","first_core,foreign_landing",2,1,"antimatter_bomb");
        node("stellar_refining","Stellar refining",3,"Build a Starforge on a star's outer surface to refine antimatter into dark matter using stellar power alone. Dark matter stores in Create tanks and powers liquid-compatible thrusters for 1,000 times longer per equal volume than the best other finite liquid fuel.",1000,"antimatter_engineering","first_core,asteroid_scan",3,1,"starforge");
        node("field_biology","Field biology",4,"Extract DNA, examine it under a microscope and recover samples from frozen specimens.",250,"survey_equipment","life_scan",0,0,"dna_extractor","microscope","thawing_block");
        node("genetic_laboratory","Genetic laboratory",4,"Copy DNA with powered PCR, combine compatible samples and produce eggs or seeds at a lab worktop.",400,"field_biology","dna",1,0,"pcr_machine","hybridiser","lab_worktop");
        node("mission_automation","Mission automation",5,"Timers delay redstone edges from one second to years. Combine target-range signals, timers and saved flight-assistant plans for autonomous missions.",350,"flight_instruments","first_space",0,0,"redstone_timer","trailer");
        node("remote_observation","Remote observation",5,"Build cameras to link to your monitor and observe missions remotely. Craft named stellar beacons from gravity manipulators for precise flight-assistant destinations.",250,"cabin_gravity,survey_equipment","autopilot",0,1,"wireless_camera","advanced_camera","camera_ssd","stellar_beacon");
        // More chapter 2 nodes, placed after chapters 3–5. Each one's parent ("reliability_3"
        // here) was declared above, which is all the parent check needs.
        node("reliability_4","Debris shielding IV",2,"Reduce the base thruster failure chance by 90% in total. A healthy engine averages about 50 hours in space.",1050,"reliability_3","core_mastery",3,0);
        node("reliability_5","Debris shielding V",2,"Prevent random debris damage to your thrusters in space. Repair any disabled engines with a Spanner before launch.",1400,"reliability_4","core_mastery,repair",4,0);
        node("efficiency_4","Efficient propulsion IV",2,"Reduce thruster fuel and energy consumption by 40% in total, without changing thrust.",900,"efficiency_3","another_system",3,1);
        node("efficiency_5","Efficient propulsion V",2,"Reduce thruster fuel and energy consumption by 45% in total, without changing thrust.",1150,"efficiency_4","core_mastery",4,1);
        node("efficiency_6","Efficient propulsion VI",2,"200% fuel efficiency: double your fuel endurance. Engines use half as much liquid fuel, oxidizer, solid fuel and ion energy, without changing thrust.",1450,"efficiency_5","core_mastery,arrival",5,1);
        // The only mission with reward 0. Validate rejects only negative rewards, so this adds
        // nothing to totalRewards and leaves the cost/reward balance unchanged. Its guide text
        // spans several newline-separated paragraphs.
        task("terraform_atmosphere","Give a silent world a sky",4,"This long-term mission creates a breathable atmosphere on an originally airless planet or moon. Scan the world first, then rescan it after its outside surface air reaches 20%. A sealed cabin alone does not count.\n\nDirect method: bring air in gas tanks, pipe it through a powered pressure pump to an oxygenator outside, and run that oxygenator anticlockwise to disperse it. Its shaft is on the back; clockwise collects air. Keep the exhaust near the surface: gas released into interplanetary space is lost.\n\nGarden method: find Air-producing foliage on an atmospheric world, or inherit that trait through hybridisation. Build sealed gardens and use oxygenators or tanks to give them their starting air. These plants need at least 8% air themselves. Only fully grown plants produce air: each releases one air-fluid unit every ten seconds, far less than an oxygenator. Harvesting stops production until the plant regrows. You need many mature plants to cover the compartment's ongoing losses and leave a surplus.\n\nRun a collecting oxygenator inside the garden and pipe its surplus to a dispersing oxygenator outside. The collector reserves enough air to keep a mature garden alive between production cycles, but still monitor the oxygen sensor and provide backup tanks. Plants only produce while their area is loaded; this does not simulate years of offline growth.\n\nReleased surface air is cumulative and saved permanently. You can stop and resume years later. Air collected back from the atmosphere subtracts from that same total: recycling the same gas cannot create an atmosphere. Bigger worlds need more air in proportion to surface area; weaker gravity also increases the amount required. Twenty fluid units represent one cubic metre of air at normal pressure, so even a small moon needs an enormous industrial supply.\n\nThe first air creates a thin atmosphere; continuing releases eventually makes it breathable and then thicker. The scanner shows Atmosphere air added and Air still needed for breathing; rescan for updated totals. An outside oxygen sensor measures local atmospheric air, with green beginning at 20%. Higher terrain has thinner air and may need more. Inside a sealed compartment the sensor measures that compartment instead, with green beginning at 50%.\n\nOrdinary land plants cannot live in vacuum. Vacuum hardy plants can survive it, and fully submerged aquatic plants have their water exception, but Air-producing foliage still needs air before it can produce any. Finish by scanning the terraformed planet or moon. This world-scale mastery project adds no AP cost or reward; your existing mission rewards still fund every research blueprint.","Create and scan a breathable atmosphere on an originally airless planet or moon","terraformed_worlds",1,0,"foreign_landing","air_network");
        // Joins the ids of every task added so far into one comma string, such as
        // "briefing,rotation,air_network,…". No task follows this line, so the string covers all
        // missions; a task added below this line would not become a requirement of the creative
        // nodes.
        String allMissions = String.join(",", tasks.stream().map(Mission::id).toList());
        // Chapter 6 nodes gate on every mission through allMissions.
        // "simulated:creative_physics_staff" already contains a colon and is kept as is, while
        // "time_warper" becomes "stellarascent:time_warper".
        node("creative_staff","Creative staff & Time Warper",6,"Complete every mission to unlock both the Creative physics staff and Time Warper crafting blueprints. Both recipes require dark matter refined in a Starforge. The staff grabs, rotates, throws and locks spacecraft and whole astral objects, including planets, moons, stars, asteroids and black holes. While holding it, use Toggle astral object movement in Controls > Create: Universe (F9 by default) to enable or disable celestial manipulation. This starts disabled and remembers your choice. On a planet, hold Shift and right-click to grab the whole world; scroll adjusts distance, rotate-mode turns it, right-click releases it and left-click locks it. Use the staff to move spacecraft with either setting. Enter a future duration in the Time Warper to advance the universe for everyone. Planets follow their orbits, and stars and galaxies evolve. The jump does not fast-forward machines or players.",4000,"antimatter_engineering",allMissions,0,0,"simulated:creative_physics_staff","time_warper");
        node("creative_jetpack","Creative space jetpack",6,"Master every mission to research a space jetpack with an inexhaustible air supply. Craft it from a normal jetpack and rare materials.",3000,"eva_equipment",allMissions,1,0,"creative_space_jetpack");
        node("creative_oxygen","Creative oxygen tank",6,"Master every mission to research a gas tank that supplies unlimited pressurized air through the normal gas network.",2200,"life_support",allMissions,0,1,"creative_gas_tank");
        node("creative_helmet","Creative space helmet",6,"Master every mission to research a dyeable space helmet with unlimited oxygen. It never needs refilling and protects its wearer in a vacuum.",1800,"life_support",allMissions,1,1,"creative_space_helmet");
        // Validation runs only after both lists are complete. An IllegalStateException thrown here
        // escapes the static initializer, so the first use of the class fails with
        // ExceptionInInitializerError, and later uses fail with NoClassDefFoundError.
        validate();
    }

    /**
     * Splits a comma-separated id string. A blank string gives an empty list, and entries are not
     * trimmed, so "a, b" produces " b", which would fail the parent or mission checks in validate.
     * The result of List.of is immutable.
     */
    private static List<String> csv(String s) { return s.isBlank() ? List.of() : List.of(s.split(",")); }

    /**
     * Appends a mission. The varargs requirement ids become an immutable list; passing none gives
     * an empty list, which makes a root mission.
     */
    private static void task(String id, String title, int chapter, String guide, String objective, String fact, int goal, int reward, String... requires) {
        tasks.add(new Mission(id, title, chapter, guide, objective, fact, goal, reward, List.of(requires)));
    }
    /**
     * Appends a node. Parents and missions go through csv, and each item name without a colon gets
     * the "stellarascent:" namespace, so ids that are already namespaced keep their own.
     */
    private static void node(String id, String title, int chapter, String guide, int cost, String parents, String missions, int column, int row, String... items) {
        nodes.add(new Node(id, title, chapter, guide, cost, csv(parents), csv(missions),
            Arrays.stream(items).map(i -> i.contains(":") ? i : "stellarascent:" + i).toList(), column, row));
    }

    /**
     * Read-only view over the live mission list, in declaration order. Any attempt to modify it
     * throws UnsupportedOperationException.
     */
    public static List<Mission> missions() { return Collections.unmodifiableList(tasks); }
    /**
     * Read-only view over the live node list, with the same rules as missions().
     */
    public static List<Node> nodes() { return Collections.unmodifiableList(nodes); }
    /**
     * Linear search by exact id; returns null when no mission matches. Validate also uses it to
     * confirm the mission ids a node refers to.
     */
    public static Mission mission(String id) { return tasks.stream().filter(m -> m.id.equals(id)).findFirst().orElse(null); }
    /**
     * Linear search by exact node id; returns null when absent. The name matches the private node
     * builder, but the parameter lists differ, so the two are separate overloads.
     */
    public static Node node(String id) { return nodes.stream().filter(n -> n.id.equals(id)).findFirst().orElse(null); }
    /**
     * Finds the research node that unlocks a given namespaced item id, or null if no node lists
     * it.
     */
    public static Node blueprint(String item) {
        // Only this exact id is redirected, so "stellarascent:gas_pump" resolves to the Life
        // support node through "stellarascent:pressure_pump"; every other id is used unchanged.
        String id = item.equals("stellarascent:gas_pump") ? "stellarascent:pressure_pump" : item;
        // Stored items are always namespaced, so a bare name such as "oxygenator" finds nothing.
        // Validate keeps items unique across nodes, so at most one node can match.
        return nodes.stream().filter(n -> n.items.contains(id)).findFirst().orElse(null);
    }
    /**
     * Sum of every node cost, including nodes with no items. Validate compares it with
     * totalRewards.
     */
    public static int totalCost() { return nodes.stream().mapToInt(Node::cost).sum(); }
    /**
     * Sum of every mission reward; zero-reward missions add nothing.
     */
    public static int totalRewards() { return tasks.stream().mapToInt(Mission::reward).sum(); }
    /** The catalogue must remain an exact economy and a valid dependency graph. */
    public static void validate() {
        // The totals must be exactly equal. Adding a 250 AP node therefore means raising mission
        // rewards by 250 in total, and changing any cost or reward alone breaks class loading.
        if (totalCost() != totalRewards()) throw new IllegalStateException("Mission rewards must exactly fund every research node");
        // Holds the mission ids seen so far, so each mission can be checked against only its
        // predecessors.
        var known = new HashSet<String>();
        for (Mission m : tasks) {
            // known.add runs first, so it rejects a repeated id (add returns false) and puts the
            // current id into the set before the requirements are checked. A required id therefore
            // passes only if it belongs to this mission or to one declared above it.
            if (!known.add(m.id) || m.goal < 1 || m.reward < 0 || !known.containsAll(m.requires)) throw new IllegalStateException("Invalid tutorial mission " + m.id);
        }
        // Cleared so node ids are checked only against other node ids; a node may share an id with
        // a mission without failing.
        known.clear();
        // Collects every item unlocked by any node, across all nodes, to detect an item claimed
        // twice.
        var outputs = new HashSet<String>();
        for (Node n : nodes) {
            // Parents must already be in known, which means they were declared earlier. Mission
            // references are looked up with mission() in the complete task list, so they need not
            // come before the node. A negative cost, or an unknown or repeated id, fails here.
            if (!known.add(n.id) || n.cost < 0 || !known.containsAll(n.parents) || n.missions.stream().anyMatch(m -> mission(m) == null)) throw new IllegalStateException("Invalid research node " + n.id);
            // Each namespaced item may appear in only one node. This is what lets blueprint()
            // return the first match without ambiguity.
            for (String item : n.items) if (!outputs.add(item)) throw new IllegalStateException("Duplicate blueprint " + item);
        }
    }
    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private ResearchCatalog() {}
}
