// Stand-in for Cobblemon's PokeBall: a ball's registry name and the id of its 2D model
// (whose path is the ball's name, such as "poke_ball").
package com.cobblemon.mod.common.pokeball;

import net.minecraft.class_2960;

public class PokeBall {
    private final class_2960 name;
    private final class_2960 model2d;

    public PokeBall(class_2960 name, class_2960 model2d) {
        this.name = name;
        this.model2d = model2d;
    }

    /** A ball whose 2D model is named like the ball itself. */
    public PokeBall(class_2960 name) {
        this(name, name);
    }

    public class_2960 getName() {
        return name;
    }

    public class_2960 getModel2d() {
        return model2d;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
