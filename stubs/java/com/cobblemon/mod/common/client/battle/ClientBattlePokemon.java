// Stand-in for Cobblemon's ClientBattlePokemon: what the client knows of a Pokémon on the field,
// its name as shown, species, aspects (such as "mega") and HP.
package com.cobblemon.mod.common.client.battle;

import com.cobblemon.mod.common.pokemon.Species;

import java.util.Set;
import java.util.UUID;

import net.minecraft.class_5250;

public class ClientBattlePokemon {
    private final UUID uuid;
    private class_5250 displayName;
    private Species species;
    private Set<String> aspects = Set.of();
    private float hpValue;
    private float maxHp;
    private ClientBattleActor actor;

    public ClientBattlePokemon(UUID uuid, class_5250 displayName, Species species, float hpValue, float maxHp) {
        this.uuid = uuid;
        this.displayName = displayName;
        this.species = species;
        this.hpValue = hpValue;
        this.maxHp = maxHp;
    }

    public UUID getUuid() {
        return uuid;
    }

    public class_5250 getDisplayName() {
        return displayName;
    }

    public void setDisplayName(class_5250 displayName) {
        this.displayName = displayName;
    }

    public Species getSpecies() {
        return species;
    }

    public void setSpecies(Species species) {
        this.species = species;
    }

    public Set<String> getAspects() {
        return aspects;
    }

    public void setAspects(Set<String> aspects) {
        this.aspects = aspects;
    }

    public float getHpValue() {
        return hpValue;
    }

    public void setHpValue(float hpValue) {
        this.hpValue = hpValue;
    }

    public float getMaxHp() {
        return maxHp;
    }

    public void setMaxHp(float maxHp) {
        this.maxHp = maxHp;
    }

    public ClientBattleActor getActor() {
        return actor;
    }

    public void setActor(ClientBattleActor actor) {
        this.actor = actor;
    }
}
