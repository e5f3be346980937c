// Stand-in for Minecraft's ClientLevel (intermediary class_638): only its registries.
package net.minecraft;

public class class_638 {
    private final class_5455 registryAccess = new class_5455();

    public class_5455 method_30349() {
        return registryAccess;
    }
}
