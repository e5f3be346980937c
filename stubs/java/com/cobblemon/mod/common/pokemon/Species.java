// Stand-in for Cobblemon's Species: a species' name and its standard form ("Normal").
package com.cobblemon.mod.common.pokemon;

public class Species {
    private final String name;
    private final FormData standardForm = new FormData("Normal");

    public Species(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public FormData getStandardForm() {
        return standardForm;
    }

    @Override
    public String toString() {
        return name;
    }
}
