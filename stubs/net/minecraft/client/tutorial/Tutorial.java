// Plain stand-in for Minecraft's net.minecraft.client.tutorial.Tutorial: only what this project calls.
package net.minecraft.client.tutorial;

public class Tutorial {
    private TutorialSteps step = TutorialSteps.MOVEMENT;

    /**
     * Only stores the step here; Minecraft also saves it and starts that step.
     */
    public void setStep(TutorialSteps step) { this.step = step; }
}
