// Stand-in for MidnightControls' ControlsMode: how a screen is controlled.
package eu.midnightdust.midnightcontrols.client.compat;

public enum ControlsMode {
    DEFAULT,
    CONTROLLER,
    NONE
}
