/*
 * Sends one actor's whole team in a single payload under the mod's "team_ball" id: the actor UUID
 * string, then the team size, then each PokemonTeamData in list order. readTeam mirrors write by
 * reading the size first and then that many entries, so the two must change together.
 */
package name.modid.net.payload;

import java.util.ArrayList;
import java.util.List;

import name.modid.CobblemonBattleExtras;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Server to client: the team of one battle actor.
 */
public record TeamBallPayload(String actorUuid, List<PokemonTeamData> team) implements class_8710 {
    public static final class_8710.class_9154<TeamBallPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655(CobblemonBattleExtras.MOD_ID, "team_ball"));
    public static final class_9139<class_9129, TeamBallPayload> STREAM_CODEC =
            class_8710.method_56484(TeamBallPayload::write, TeamBallPayload::new);

    private TeamBallPayload(class_9129 buf) {
        this(buf.method_19772(), readTeam(buf));
    }

    private static List<PokemonTeamData> readTeam(class_9129 buf) {
        // The count that write put first; an empty team reads back as an empty list.
        int size = buf.method_10816();
        List<PokemonTeamData> team = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            team.add(new PokemonTeamData(buf));
        }
        return team;
    }

    private void write(class_9129 buf) {
        buf.method_10814(actorUuid);
        buf.method_10804(team.size());
        // Each entry writes its own fields in list order, so the receiver gets the slots in the
        // same order.
        team.forEach(data -> data.write(buf));
    }

    @Override
    public class_8710.class_9154<TeamBallPayload> method_56479() {
        return TYPE;
    }
}
