package name.modid.net.payload;

import net.minecraft.class_9129;

/**
 * One Pokemon of a battle team: its slot, species, form, ball and whether it has fainted.
 */
public record PokemonTeamData(int id, String species, String form, String ball, boolean isKO) {

    /**
     * Reads in write's order: id, species, form, ball, flag. Package-private, so only payloads
     * here encode it.
     */
    PokemonTeamData(class_9129 buf) {
        this(buf.method_10816(), buf.method_19772(), buf.method_19772(), buf.method_19772(), buf.readBoolean());
    }

    void write(class_9129 buf) {
        buf.method_10804(id);
        buf.method_10814(species);
        buf.method_10814(form);
        buf.method_10814(ball);
        buf.writeBoolean(isKO);
    }
}
