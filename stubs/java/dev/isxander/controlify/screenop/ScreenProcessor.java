// Stand-in for Controlify's ScreenProcessor: drives a screen from a controller; here each step that
// ran is counted, so that a host can see whether it ran.
package dev.isxander.controlify.screenop;

import dev.isxander.controlify.controller.ControllerEntity;

public class ScreenProcessor<T> {
    public int processedSteps;

    public void onControllerUpdate(ControllerEntity controller) {
        processedSteps++;
        handleComponentNavigation(controller);
        handleButtons(controller);
    }

    protected void handleComponentNavigation(ControllerEntity controller) {
        processedSteps++;
    }

    protected void handleButtons(ControllerEntity controller) {
        processedSteps++;
    }
}
