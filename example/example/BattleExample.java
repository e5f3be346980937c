// The start: Fabric's and the game's part, and no more. It loads the mod's entrypoints, starts a
// server with one player, runs a battle against an NPC through Cobblemon, hands each line of a
// battle file to Cobblemon's message handler, then shows what the mod made of it.
package example;

import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.actor.NPCBattleActor;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.interpreter.instructions.InitializeInstruction;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.SingleActionRequest;
import com.cobblemon.mod.common.client.net.battle.BattleMessageHandler;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMessagePacket;
import com.cobblemon.mod.common.pokeball.PokeBall;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import name.modid.client.BattleMessageSubscriber;
import name.modid.client.net.TeamBallClientData;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

/**
 * Every step below relies on the one before it: entrypoints register listeners, then the server
 * battle is built, then the client view is set, and only then are battle lines replayed and the
 * results printed.
 */
public class BattleExample {
    /**
     * A fixed id shared by the server player, the client player, the player's battle actor and the
     * client actor "p1", so data the mod keys by actor UUID lines up across server and client.
     */
    public static final UUID PLAYER = UUID.fromString("00000000-0000-0000-0000-00000000a5e0");
    /**
     * The NPC's id, used for both its server actor and its client actor "p2"; the team dump prints
     * any actor other than PLAYER as "NPC".
     */
    public static final UUID NPC = UUID.fromString("00000000-0000-0000-0000-0000000000b7");

    public static void main(String[] args) throws Exception {
        // Must run first: the events fired later in main only reach listeners that the
        // initializers have already registered.
        loadEntrypoints();

        MinecraftServer server = new MinecraftServer();
        // The player is added before the started event fires, so anything a started listener reads
        // from the server already includes them.
        server.method_3760().method_14571().add(new class_3222("Ash", PLAYER));
        // Fires Fabric's server-started event by hand, with this server, for any listener the main
        // entrypoint registered.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);

        // Moves are registered before any team or battle is built.
        Moves.INSTANCE.register(new MoveTemplate("thunderbolt", new ElementalType("electric")));
        Moves.INSTANCE.register(new MoveTemplate("surf", new ElementalType("water")));
        // Each slot has a different ball id, so the team dump shows which ball the client stored
        // for which slot.
        List<Pokemon> team = List.of(pokemon("Pikachu", "poke_ball"), pokemon("Lapras", "ultra_ball"));
        List<Pokemon> npcTeam = List.of(pokemon("Gyarados", "great_ball"), pokemon("Onix", "poke_ball"));
        // Both sides are built from the same Pokemon lists that the client view below uses.
        PokemonBattle battle = new PokemonBattle(
                new BattleSide(new PlayerBattleActor(PLAYER, battlePokemon(team))),
                new BattleSide(new NPCBattleActor(NPC, battlePokemon(npcTeam))));
        // Feeds the server battle a "|start" message through Cobblemon's initialize instruction
        // before any client state exists.
        new InitializeInstruction(new BattleMessage("|start")).invoke(battle);

        // The client gets a player with the same name and PLAYER id as the server player, a world,
        // and a client battle before its first tick.
        class_310 client = class_310.method_1551();
        client.field_1724 = new class_746("Ash", PLAYER);
        client.field_1687 = new class_638();
        CobblemonClient.INSTANCE.setBattle(clientBattle(team, npcTeam));
        // One tick before any message, so per-tick work sees the newly set battle with nothing yet
        // replayed.
        tick(client);

        // args[0] is the battle file path; with no argument, main fails here with an index error.
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            // Blank lines and lines starting with "#" are skipped and never sent.
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // Each line goes through Cobblemon's own battle message handler as a packet, so
            // anything hooked on that handler sees it as it would a server message.
            BattleMessageHandler.INSTANCE.handle(new BattleMessagePacket(message(line)), client);
            // A tick after every line gives tick listeners one pass per message, as if each
            // message had arrived in its own tick.
            tick(client);
        }

        System.out.println("== HUD frame");
        // Fires the HUD event once with a fixed partial tick of 1.0, so HUD listeners draw a
        // single frame.
        HudRenderCallback.EVENT.invoker().onHudRender(new class_332(), runsNormally -> 1.0f);

        System.out.println("== Team data");
        for (UUID actor : List.of(PLAYER, NPC)) {
            // Prints every slot and ball the client stored for that actor's UUID, with fainted
            // slots marked.
            TeamBallClientData.getTeamBalls(actor).forEach((slot, ball) -> System.out.printf(
                    "%s slot %d: %s%s%n", actor.equals(PLAYER) ? "Ash" : "NPC", slot, ball,
                    TeamBallClientData.isFainted(actor, slot) ? " (fainted)" : ""));
        }

        System.out.println("== Battle state");
        // Each value below is read back from what BattleMessageSubscriber worked out from the
        // replayed lines.
        System.out.println("turn: " + BattleMessageSubscriber.getCurrentTurn());
        System.out.println("weather: " + BattleMessageSubscriber.getCurrentWeather() + " (" + BattleMessageSubscriber.getWeatherTurns() + " turns)");
        System.out.println("terrain: " + BattleMessageSubscriber.getCurrentTerrain() + " (" + BattleMessageSubscriber.getTerrainTurns() + " turns)");
        System.out.println("trick room: " + BattleMessageSubscriber.getTrickRoomTurns() + " turns");
        // The side names "player" and "opponent" are the keys these getters are queried with.
        System.out.println("player screens: " + BattleMessageSubscriber.getScreensForSide("player"));
        System.out.println("opponent hazards: " + BattleMessageSubscriber.getHazardsForSide("opponent"));
        System.out.println("stat stages: " + BattleMessageSubscriber.getAllStatStages());
        System.out.println("opponent Pokemon: " + BattleMessageSubscriber.getTrackedOpponentPokemon());

        System.out.println("== Battle over; B pressed");
        // The battle is cleared before the key press and tick that follow, so listeners see them
        // with no battle set.
        CobblemonClient.INSTANCE.setBattle(null);
        client.field_1774.method_1466(0L, 66, 0, 1, 0);
        // This tick lets tick listeners act on the key press while no battle is set.
        tick(client);
        client.field_1755.method_25394(new class_332(), 0, 0, 0.0f);
    }

    /** Fabric's part: the main, then the client entrypoints that fabric.mod.json names. */
    public static void loadEntrypoints() {
        // All main entrypoints run before any client entrypoint.
        FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
    }

    public static Pokemon pokemon(String species, String ball) {
        // Every Pokemon is made at level 100.
        Pokemon pokemon = new Pokemon(new Species(species), 100);
        // The ball id is placed in the "cobblemon" namespace, so "poke_ball" becomes
        // cobblemon:poke_ball.
        pokemon.setCaughtBall(new PokeBall(class_2960.method_60655("cobblemon", ball)));
        return pokemon;
    }

    public static List<BattlePokemon> battlePokemon(List<Pokemon> team) {
        List<BattlePokemon> list = new ArrayList<>();
        // List order is kept, so positions here match the team list.
        team.forEach(pokemon -> list.add(new BattlePokemon(pokemon)));
        return list;
    }

    /** The client's view of the battle: each side's first Pokemon on the field, the player's team, and a request. */
    public static ClientBattle clientBattle(List<Pokemon> team, List<Pokemon> npcTeam) {
        ClientBattle battle = new ClientBattle();
        // The client actors are keyed "p1" and "p2" and carry the same UUIDs as the server actors.
        ClientBattleActor player = new ClientBattleActor("p1", class_2561.method_43470("Ash"), PLAYER);
        ClientBattleActor npc = new ClientBattleActor("p2", class_2561.method_43470("Trainer"), NPC);
        battle.getSide1().addActor(player);
        battle.getSide2().addActor(npc);
        // Only the player's client actor gets its full team; the NPC's holds just its active
        // Pokemon.
        player.getPokemon().addAll(team);
        ActiveClientBattlePokemon active = onField(player, team.get(0));
        onField(npc, npcTeam.get(0));
        // One pending request for the player's active Pokemon, as for a battle waiting on the
        // player's choice.
        battle.getPendingActionRequests().add(new SingleActionRequest(active));
        return battle;
    }

    public static ActiveClientBattlePokemon onField(ClientBattleActor actor, Pokemon pokemon) {
        String name = pokemon.getSpecies().getName();
        // The view is built from the Pokemon's UUID and species name, and is returned so the
        // caller can attach a request to it.
        ActiveClientBattlePokemon active = new ActiveClientBattlePokemon(actor,
                new ClientBattlePokemon(pokemon.getUuid(), class_2561.method_43470(name), pokemon.getSpecies(), 100, 100));
        actor.getActivePokemon().add(active);
        return active;
    }

    /** A line "translation.key|arg|arg": arguments that start with "cobblemon." are translatable, others literal. */
    public static class_2561 message(String line) {
        // The pipe is escaped because split takes a regex; e.g. "a.key|Pikachu|cobblemon.x" gives
        // key "a.key" with a literal "Pikachu" and a translatable "cobblemon.x". Trailing empty
        // parts are dropped, so "a.key||" has no arguments.
        String[] parts = line.split("\\|");
        Object[] args = new Object[parts.length - 1];
        for (int i = 1; i < parts.length; i++) {
            args[i - 1] = parts[i].startsWith("cobblemon.") ? class_2561.method_43471(parts[i]) : class_2561.method_43470(parts[i]);
        }
        // The first part is used as the key for the arguments.
        return class_2561.method_43469(parts[0], args);
    }

    public static void tick(class_310 client) {
        // Only the end-of-tick event fires; nothing else of a real tick runs.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }
}
