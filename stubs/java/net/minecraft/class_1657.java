// Stand-in for Minecraft's Player (intermediary class_1657): a name and a UUID.
package net.minecraft;

import java.util.UUID;

public abstract class class_1657 {
    private final String name;
    private final UUID uuid;

    protected class_1657(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    public UUID method_5667() {
        return uuid;
    }
}
