// Stand-in for Controlify's VirtualMouseHandler: moves a virtual mouse from a controller; here each
// step that ran is counted, so that a host can see whether it ran.
package dev.isxander.controlify.virtualmouse;

import dev.isxander.controlify.controller.ControllerEntity;

public class VirtualMouseHandler {
    public int processedSteps;

    public void handleControllerInput(ControllerEntity controller) {
        processedSteps++;
    }

    public void updateMouse() {
        processedSteps++;
    }

    public void onScreenChanged() {
        processedSteps++;
    }
}
