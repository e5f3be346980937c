// Stand-in for Cobblemon's BattleMessage: one line of the Showdown protocol, such as
// "|-heal|p1a: <uuid>|100/100|[from] revive", split into its id ("-heal"), its arguments
// ("p1a: <uuid>", "100/100") and its optional "[name] value" arguments ("from" -> "revive").
package com.cobblemon.mod.common.api.battles.interpreter;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BattleMessage {
    private static final Pattern OPTIONAL_ARGUMENT = Pattern.compile("^\\[([^]]+)]");

    private final String rawMessage;
    private String id = "";
    private final List<String> args = new ArrayList<>();
    private final Map<String, String> optionalArguments = new HashMap<>();

    public BattleMessage(String rawMessage) {
        this.rawMessage = rawMessage.trim();
        if (!this.rawMessage.startsWith("|") || this.rawMessage.equals("|")) {
            return;
        }
        String[] parts = this.rawMessage.substring(1).split("\\|");
        id = parts[0];
        for (int i = 1; i < parts.length; i++) {
            Matcher optional = OPTIONAL_ARGUMENT.matcher(parts[i]);
            if (optional.find()) {
                String name = optional.group(1).toLowerCase(Locale.ROOT);
                optionalArguments.put(name, parts[i].substring(optional.end()).trim());
            } else {
                args.add(parts[i]);
            }
        }
    }

    public String getRawMessage() {
        return rawMessage;
    }

    public String getId() {
        return id;
    }

    /** The argument at the index (0 is the first after the id), or null. */
    public String argumentAt(int index) {
        return index >= 0 && index < args.size() ? args.get(index) : null;
    }

    public String optionalArgument(String name) {
        return optionalArguments.get(name.toLowerCase(Locale.ROOT));
    }

    public boolean hasOptionalArgument(String name) {
        return optionalArgument(name) != null;
    }

    /**
     * The battle Pokémon named by the argument at the index, written "pnx: uuid" as Cobblemon
     * names them to Showdown, or null if the argument or the Pokémon is not there.
     */
    public BattlePokemon battlePokemon(int index, PokemonBattle battle) {
        String argument = argumentAt(index);
        if (argument == null || argument.indexOf(':') < 0) {
            return null;
        }
        UUID uuid;
        try {
            uuid = UUID.fromString(argument.substring(argument.indexOf(':') + 1).trim());
        } catch (IllegalArgumentException notAUuid) {
            return null;
        }
        for (BattleActor actor : battle.getActors()) {
            for (BattlePokemon pokemon : actor.getPokemonList()) {
                if (pokemon.getUuid().equals(uuid)) {
                    return pokemon;
                }
            }
        }
        return null;
    }
}
