// Stand-in for Cobblemon's Moves registry: the moves the host registers (Cobblemon loads them
// from its data), looked up by name without regard to case.
package com.cobblemon.mod.common.api.moves;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Moves {
    public static final Moves INSTANCE = new Moves();

    private final Map<String, MoveTemplate> moves = new ConcurrentHashMap<>();

    private Moves() {
    }

    public void register(MoveTemplate move) {
        moves.put(move.getName().toLowerCase(Locale.ROOT), move);
    }

    public MoveTemplate getByName(String name) {
        return moves.get(name.toLowerCase(Locale.ROOT));
    }
}
