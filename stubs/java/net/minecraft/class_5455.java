// Stand-in for Minecraft's RegistryAccess (intermediary class_5455): nothing here reads a registry.
package net.minecraft;

public class class_5455 {
}
