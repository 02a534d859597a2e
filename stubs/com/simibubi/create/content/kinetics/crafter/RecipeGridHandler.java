// Plain stand-in for the host mod com.simibubi.create.content.kinetics.crafter.RecipeGridHandler: only what this project calls.
package com.simibubi.create.content.kinetics.crafter;

public class RecipeGridHandler {
    public static class GroupedItems {}
}
