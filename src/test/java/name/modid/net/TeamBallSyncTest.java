/*
 * Tests that team balls and faint marks reach TeamBallClientData when a battle starts and when a
 * Pokémon faints or is revived. Each test starts a server whose player list holds one player,
 * builds a battle between that player and an NPC, and feeds it Showdown lines through Cobblemon's
 * instructions. Every check is then made through TeamBallClientData, keyed by actor UUID and team
 * slot. Stopping the server clears ServerHolder, so the checks made after a stop expect nothing to
 * have been sent.
 */
package name.modid.net;

import static example.BattleExample.battlePokemon;
import static example.BattleExample.pokemon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.actor.NPCBattleActor;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.interpreter.instructions.FaintInstruction;
import com.cobblemon.mod.common.battles.interpreter.instructions.HealInstruction;
import com.cobblemon.mod.common.battles.interpreter.instructions.InitializeInstruction;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import name.modid.GameHost;
import name.modid.client.net.TeamBallClientData;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TeamBallSyncTest {
    /**
     * JUnit makes a new test instance for each test method, so these UUIDs and the server are
     * fresh in each test.
     */
    private final UUID player = UUID.randomUUID();
    private final UUID npc = UUID.randomUUID();
    private final MinecraftServer server = new MinecraftServer();

    @BeforeEach
    void startServer() {
        GameHost.load();
        // Only this UUID is put in the server's player list, so the NPC UUIDs never name a player
        // who could be sent to.
        server.method_3760().method_14571().add(new class_3222("Ash", player));
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    @AfterEach
    void stopServer() {
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }

    @Test
    void battleStartSendsEveryActorsBallsToThePlayer() {
        PokemonBattle battle = battle(player, npc);
        // Lapras, in slot 1, is at 0 HP before the start, so the start must report slot 1 as
        // fainted and slot 0 (Pikachu) as not.
        battle.getSide1().getActors().get(0).getPokemonList().get(1).getEffectedPokemon().setCurrentHealth(0);
        start(battle);
        // Slots follow team order: 0 is Pikachu's poke_ball and 1 is Lapras's ultra_ball. The
        // NPC's lone Gyarados appears at slot 0 under the NPC's own UUID.
        assertEquals(Map.of(0, "poke_ball", 1, "ultra_ball"), TeamBallClientData.getTeamBalls(player));
        assertEquals(Map.of(0, "great_ball"), TeamBallClientData.getTeamBalls(npc));
        assertFalse(TeamBallClientData.isFainted(player, 0));
        assertTrue(TeamBallClientData.isFainted(player, 1));

        // A battle of NPCs only: no player to send to
        UUID npc2 = UUID.randomUUID();
        start(new PokemonBattle(new BattleSide(npc(npc2)), new BattleSide(npc(UUID.randomUUID()))));
        assertFalse(TeamBallClientData.hasData(npc2));

        // With no server running, nothing is sent
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        // A new NPC UUID is used so that data from the first battle cannot make this check pass.
        UUID npc3 = UUID.randomUUID();
        start(battle(player, npc3));
        assertFalse(TeamBallClientData.hasData(npc3));
    }

    @Test
    void faintAndReviveMarkTheSlot() {
        PokemonBattle battle = battle(player, npc);
        start(battle);
        BattleActor actor = battle.getSide1().getActors().get(0);
        // Gives "p1a: <uuid>", the Showdown name. BattleMessage.battlePokemon finds the Pokémon by
        // the UUID after the colon.
        String lapras = "p1a: " + actor.getPokemonList().get(1).getUuid();

        new FaintInstruction(battle, new BattleMessage("|faint|" + lapras)).invoke(battle);
        assertTrue(TeamBallClientData.isFainted(player, 1));
        assertFalse(TeamBallClientData.isFainted(player, 0));

        // An item heal changes HP but must leave the faint mark in place.
        heal(battle, actor, "|-heal|" + lapras + "|60/100|[from] item: Leftovers");
        assertTrue(TeamBallClientData.isFainted(player, 1), "only a revive is sent");
        heal(battle, actor, "|-heal|" + lapras + "|50/100|[from] revive");
        assertFalse(TeamBallClientData.isFainted(player, 1));

        // With the server stopped, this second faint is not sent, so slot 1 keeps the unfainted
        // state that the revive left.
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        new FaintInstruction(battle, new BattleMessage("|faint|" + lapras)).invoke(battle);
        assertFalse(TeamBallClientData.isFainted(player, 1));
    }

    /**
     * Side 1 is a player with Pikachu then Lapras; side 2 is one NPC with Gyarados.
     */
    private static PokemonBattle battle(UUID first, UUID second) {
        return new PokemonBattle(
                new BattleSide(new PlayerBattleActor(first, battlePokemon(List.of(pokemon("Pikachu", "poke_ball"), pokemon("Lapras", "ultra_ball"))))),
                new BattleSide(npc(second)));
    }

    private static NPCBattleActor npc(UUID uuid) {
        return new NPCBattleActor(uuid, battlePokemon(List.of(pokemon("Gyarados", "great_ball"))));
    }

    private static void start(PokemonBattle battle) {
        new InitializeInstruction(new BattleMessage("|start")).invoke(battle);
    }

    private static void heal(PokemonBattle battle, BattleActor actor, String line) {
        // The same line serves as both the public and the private message. HP is read from
        // argument 1, so "60/100" sets the health to 60.
        new HealInstruction(actor, new BattleMessage(line), new BattleMessage(line)).invoke(battle);
    }
}
