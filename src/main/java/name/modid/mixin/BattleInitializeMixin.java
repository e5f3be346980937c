/*
 * After a battle's initialize instruction has run, sends each player in the battle the ball and
 * faint data of every actor's team, including their own and any non-player actor's. Actor teams
 * are first gathered into a map by UUID. Then, for each UUID that resolves to a player, every
 * entry of that map becomes one TeamBallPayload. The server comes from ServerHolder, which the
 * Fabric entrypoint sets on server start; while it is null nothing is sent.
 */
package name.modid.mixin;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.interpreter.instructions.InitializeInstruction;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import name.modid.CobblemonBattleExtras;
import name.modid.net.NetworkRegistration;
import name.modid.net.ServerHolder;
import name.modid.net.payload.PokemonTeamData;
import name.modid.net.payload.TeamBallPayload;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(InitializeInstruction.class)
public class BattleInitializeMixin {

    /**
     * TAIL runs after the original invoke body, so the actors and their Pokemon lists are already
     * in place.
     */
    @Inject(method = "invoke*", at = @At("TAIL"), remap = false)
    void invoke(PokemonBattle battle, CallbackInfo ci) {
        // This one map is both the recipient list and the data source for the nested loop below.
        HashMap<UUID, List<BattlePokemon>> allActors = new HashMap<>();
        battle.getActors().forEach(actor -> {
            allActors.put(actor.getUuid(), actor.getPokemonList());
            CobblemonBattleExtras.LOGGER.debug("[BattleExtras SERVER] Found actor: " + actor.getUuid() + " type=" + actor.getClass().getSimpleName() + " pokemon=" + actor.getPokemonList().size());
        });

        // Get server instance and send data to player actors only
        MinecraftServer server = ServerHolder.CURRENT_SERVER;
        if (server == null) {
            CobblemonBattleExtras.LOGGER.error("[BattleExtras SERVER] CURRENT_SERVER is null!");
            return;
        }

        // Send data to all actors that are players
        allActors.forEach((uuid, battlePokemons) -> {
            // A null result means the UUID is not a connected player, such as an NPC actor; that
            // actor receives nothing, but its team is still sent to the players.
            class_3222 player = server.method_3760().method_14602(uuid);
            if (player == null) {
                CobblemonBattleExtras.LOGGER.debug("[BattleExtras SERVER] Skipping UUID " + uuid + " (NPC, no player found)");
                return;
            }

            CobblemonBattleExtras.LOGGER.debug("[BattleExtras SERVER] Sending data to player: " + player.method_5477().getString());

            // Every player gets one payload per actor, so a battle of two player actors sends four
            // payloads in total.
            allActors.forEach((actorUuid, actorPokemon) -> {
                List<PokemonTeamData> team = new ArrayList<>();

                // The index i becomes the slot id the client keys on. A null entry is skipped but
                // still uses up its index, so slots stay aligned with the list positions that the
                // faint and revive mixins send.
                for (int i = 0; i < actorPokemon.size(); i++) {
                    BattlePokemon mon = actorPokemon.get(i);
                    if (mon != null) {
                        Pokemon originalMon = mon.getOriginalPokemon();
                        // KO comes from current battle health, so a Pokemon already at 0 health
                        // when the battle starts arrives marked as fainted.
                        team.add(new PokemonTeamData(
                            i,
                            originalMon.getSpecies().toString(),
                            originalMon.getForm().toString(),
                            originalMon.getCaughtBall().getModel2d().method_12832(),
                            mon.getHealth() <= 0  // isKO - true if fainted
                        ));
                    }
                }

                CobblemonBattleExtras.LOGGER.debug("[BattleExtras SERVER] Sending team for actor " + actorUuid + ": " + team.size() + " pokemon");
                NetworkRegistration.sendToPlayer(player, new TeamBallPayload(actorUuid.toString(), team));
            });
        });
    }
}
