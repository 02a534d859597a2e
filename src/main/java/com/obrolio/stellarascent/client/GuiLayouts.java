/*
 * Maps each screen's simple class name to the smallest width and height its layout needs. The same
 * key set also serves as the list of screens GuiFitValidation opens, one per name, in sorted
 * order.
 */
package com.obrolio.stellarascent.client;

import java.util.Map;

public final class GuiLayouts {
    /**
     * Width and height, in GUI-scaled units, used as a layout's minimum size.
     */
    public record Minimum(int width, int height) {}

    /** Minimum layout size for each screen, keyed by the screen's class name. */
    public static final Map<String, Minimum> MINIMUMS = Map.ofEntries(
            Map.entry("StarforgeScreen", new Minimum(270, 224)),
            Map.entry("TimeWarperScreen", new Minimum(380, 330)),
            Map.entry("AutomationScreen", new Minimum(330, 258)),
            Map.entry("PartyScreen", new Minimum(476, 348)),
            Map.entry("ResearchScreen", new Minimum(640, 360)),
            Map.entry("ResearchDetailScreen", new Minimum(480, 320)),
            Map.entry("AsteroidSurveyorScreen", new Minimum(640, 360)),
            Map.entry("SatelliteScreen", new Minimum(480, 320)),
            Map.entry("NavigationScreen", new Minimum(360, 340)),
            Map.entry("CoreTravelScreen", new Minimum(376, 286)),
            Map.entry("BeaconScreen", new Minimum(330, 250)),
            Map.entry("TrailerScreen", new Minimum(330, 250)),
            Map.entry("SpeedometerScreen", new Minimum(330, 254)),
            Map.entry("StabilizerScreen", new Minimum(340, 226)),
            Map.entry("ThrusterInventoryScreen", new Minimum(400, 296)),
            Map.entry("ContraptionLibraryScreen", new Minimum(620, 360)),
            Map.entry("DiscoveryScreen", new Minimum(600, 360)),
            Map.entry("DiscoveryWorldScreen", new Minimum(440, 260)),
            Map.entry("AlienScannerScreen", new Minimum(536, 336)),
            Map.entry("GasScreen", new Minimum(196, 186)),
            Map.entry("LabScreen", new Minimum(196, 200)),
            Map.entry("MicroscopeScreen", new Minimum(580, 384)),
            Map.entry("EquipmentGallery", new Minimum(640, 400)),
            Map.entry("PrehistoricGallery", new Minimum(640, 400)));

    /**
     * Never instantiated; the class only holds the shared map.
     */
    private GuiLayouts() {}
}
