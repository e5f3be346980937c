/*
 * After a faint instruction has run, tells each player in the battle that one slot of the fainting
 * Pokemon's actor is now fainted. The slot is found by searching that actor's Pokemon list, the
 * same positions BattleInitializeMixin sent as slot ids. A FaintRevivePayload with true then goes
 * to each actor UUID that resolves to a player. Nothing is sent while ServerHolder has no server.
 */
package name.modid.mixin;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.interpreter.instructions.FaintInstruction;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import name.modid.CobblemonBattleExtras;
import name.modid.net.NetworkRegistration;
import name.modid.net.ServerHolder;
import name.modid.net.payload.FaintRevivePayload;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FaintInstruction.class)
public class FaintInstructionMixin {
    /**
     * Shadowed from FaintInstruction and read only after the instruction body has run.
     */
    @Final
    @Shadow
    private BattlePokemon faintingPokemon;

    @Inject(method = "invoke*", at = @At("TAIL"), remap = false)
    public void invoke(PokemonBattle battle, CallbackInfo ci) {
        // Get server instance
        MinecraftServer server = ServerHolder.CURRENT_SERVER;
        if (server == null) {
            return;
        }

        // Find the Pokemon index in the actor's team
        int pokemonIndex = 0;
        UUID actorUuid = faintingPokemon.getActor().getUuid();
        List<BattlePokemon> team = faintingPokemon.getActor().getPokemonList();
        // Uses reference equality rather than equals; with no match pokemonIndex stays 0, so slot
        // 0 is the one reported.
        for (int i = 0; i < team.size(); i++) {
            if (team.get(i) == faintingPokemon) {
                pokemonIndex = i;
                break;
            }
        }

        // Send to all players in battle
        List<UUID> players = new ArrayList<>();
        // Collects every actor's UUID, player or not; non-players drop out below when method_14602
        // returns null.
        battle.getActors().forEach(actor -> {
            players.add(actor.getUuid());
        });

        // Copied into an effectively final local because the lambda cannot capture pokemonIndex,
        // which the loop reassigns.
        int finalIndex = pokemonIndex;
        players.forEach(playerUuid -> {
            class_3222 player = server.method_3760().method_14602(playerUuid);
            if (player != null) {
                NetworkRegistration.sendToPlayer(player, new FaintRevivePayload(actorUuid.toString(), finalIndex, true));
            }
        });

        CobblemonBattleExtras.LOGGER.debug("[BattleExtras SERVER] Pokemon fainted: actor=" + actorUuid + " index=" + pokemonIndex);
    }
}
