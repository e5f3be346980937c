/*
 * Carries a single faint or revive change for one slot of one actor from server to client, under
 * the mod's "faint_revive" id. The stream codec pairs write with the private buffer constructor.
 * That constructor must read the three fields in the order write puts them: actor UUID string,
 * slot index, fainted flag.
 */
package name.modid.net.payload;

import name.modid.CobblemonBattleExtras;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Server to client: a Pokemon of a battle actor fainted or was revived.
 */
public record FaintRevivePayload(String actorUuid, int pokemonIndex, boolean isFainted) implements class_8710 {
    public static final class_8710.class_9154<FaintRevivePayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655(CobblemonBattleExtras.MOD_ID, "faint_revive"));
    public static final class_9139<class_9129, FaintRevivePayload> STREAM_CODEC =
            class_8710.method_56484(FaintRevivePayload::write, FaintRevivePayload::new);

    private FaintRevivePayload(class_9129 buf) {
        this(buf.method_19772(), buf.method_10816(), buf.readBoolean());
    }

    private void write(class_9129 buf) {
        buf.method_10814(actorUuid);
        buf.method_10804(pokemonIndex);
        buf.writeBoolean(isFainted);
    }

    @Override
    public class_8710.class_9154<FaintRevivePayload> method_56479() {
        return TYPE;
    }
}
