// Stand-in for Cobblemon's Pokemon: one Pokémon with its UUID, species, form, the ball it was
// caught in, its held item and its health.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.pokeball.PokeBall;

import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2960;

public class Pokemon {
    private final UUID uuid = UUID.randomUUID();
    private Species species;
    private FormData form;
    private PokeBall caughtBall = new PokeBall(class_2960.method_60655("cobblemon", "poke_ball"));
    private class_1799 heldItem = class_1799.field_8037;
    private final int maxHealth;
    private int currentHealth;

    /** A Pokémon of the species' standard form, in a Poké Ball, at full health. */
    public Pokemon(Species species, int maxHealth) {
        this.species = species;
        this.form = species.getStandardForm();
        this.maxHealth = maxHealth;
        this.currentHealth = maxHealth;
    }

    public UUID getUuid() {
        return uuid;
    }

    public Species getSpecies() {
        return species;
    }

    /** Changing the species puts the Pokémon in the new species' standard form. */
    public void setSpecies(Species species) {
        this.species = species;
        this.form = species.getStandardForm();
    }

    public FormData getForm() {
        return form;
    }

    public PokeBall getCaughtBall() {
        return caughtBall;
    }

    public void setCaughtBall(PokeBall caughtBall) {
        this.caughtBall = caughtBall;
    }

    public class_1799 heldItem() {
        return heldItem;
    }

    /** Gives the Pokémon a new held item and returns the one it held before. */
    public class_1799 swapHeldItem(class_1799 stack) {
        class_1799 previous = heldItem;
        heldItem = stack == null ? class_1799.field_8037 : stack;
        return previous;
    }

    public int getCurrentHealth() {
        return currentHealth;
    }

    /** Sets the health, kept between 0 and the maximum. */
    public void setCurrentHealth(int health) {
        this.currentHealth = Math.max(0, Math.min(health, maxHealth));
    }

    @Override
    public String toString() {
        return species.getName();
    }
}
