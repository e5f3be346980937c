// Stand-in for Minecraft's DeltaTracker (intermediary class_9779): the part of a tick a frame is drawn at.
package net.minecraft;

@FunctionalInterface
public interface class_9779 {

    float method_60637(boolean runsNormally);
}
