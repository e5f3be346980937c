/*
 * Checks how BattleMessageSubscriber turns Cobblemon battle messages into battle state: turn
 * number, weather, terrain and field effects with their turns left, screens and hazards per side,
 * stat stages per Pokémon, which side each Pokémon is on and mega evolution. Each test starts a
 * client battle through GameHost, feeds translation-key lines through GameHost.handle with a tick
 * after each, reads the state through the subscriber's static getters and ends the battle, which
 * resets it. color is shared with BattleLogTest to read the colour of one part of a coloured line.
 */
package name.modid.client;

import static name.modid.client.BattleMessageSubscriber.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.SingleActionRequest;
import com.cobblemon.mod.common.client.net.battle.BattleTransformPokemonHandler;
import com.cobblemon.mod.common.net.messages.client.battle.BattleTransformPokemonPacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import name.modid.GameHost;

import net.minecraft.class_2561;

import org.junit.jupiter.api.Test;

import example.BattleExample;

class BattleMessageSubscriberTest {

    /**
     * Lines go in order, each followed by a tick.
     */
    private static void handle(String... lines) {
        for (String line : lines) GameHost.handle(line);
    }

    @Test
    void battleMessagesBuildTheBattleState() {
        // Registered so colorize can give Thunderbolt its electric colour.
        Moves.INSTANCE.register(new MoveTemplate("thunderbolt", new ElementalType("electric")));
        GameHost.startBattle();
        handle("cobblemon.battle.weather.rain.start|Gyarados",
                "cobblemon.battle.ability.moxie|Gyarados|cobblemon.ability.moxie",
                "cobblemon.battle.turn.1",
                "cobblemon.battle.sidestart.opponent.stealthrock",
                "cobblemon.battle.sidestart.ally.reflect",
                "cobblemon.battle.boost.sharp|Pikachu|cobblemon.stat.attack.name",
                "cobblemon.battle.fieldstart.electricterrain",
                "cobblemon.battle.fieldstart.trickroom|Gyarados",
                "cobblemon.battle.used_move_on|Pikachu|cobblemon.move.thunderbolt|Gyarados",
                "cobblemon.battle.turn.2");

        // Turn 1 lowers nothing; turn 2 lowers each five-turn effect to 4, whether it began before
        // turn 1 (rain) or during it (terrain, Trick Room, Reflect).
        assertEquals(2, getCurrentTurn());
        assertEquals("Rain", getCurrentWeather());
        assertEquals(4, getWeatherTurns());
        assertEquals("Electric Terrain", getCurrentTerrain());
        assertEquals(4, getTerrainTurns());
        assertEquals(4, getTrickRoomTurns());
        assertEquals(Map.of("Reflect", 4), getScreensForSide("player"));
        // Stealth Rock holds one layer, and a hazard is not lowered by turns.
        assertEquals(Map.of("Stealth Rock", 1), getHazardsForSide("opponent"));
        // One sharp boost adds two stages.
        assertEquals(Map.of("attack", 2), getStatStagesForPokemon("Pikachu"));
        assertEquals(0xF8D030, color(BattleMessageColorizer.colorize("Pikachu used Thunderbolt!"), "Thunderbolt"));
        // The Moxie line makes a HUD popup naming its owner and ability.
        assertTrue(GameHost.hudFrame().drawn.contains("Gyarados's Moxie"));
        // 180 more frames run the popup out, so it is not drawn in later tests' HUD frames.
        for (int i = 0; i < 180; i++) GameHost.hudFrame();

        GameHost.endBattle();
        // Ending the battle resets weather to empty and the turn to 0.
        assertEquals("", getCurrentWeather());
        assertEquals(0, getCurrentTurn());
    }

    @Test
    void turnsCountDownWeatherAndScreens() {
        GameHost.startBattle();
        handle("cobblemon.battle.weather.rain.start|Gyarados");
        // Rain starts with 5 turns.
        assertEquals(5, getWeatherTurns());
        handle("cobblemon.battle.turn.1", "cobblemon.battle.sidestart.ally.reflect",
                "cobblemon.battle.start.magnetrise|Pikachu", "cobblemon.battle.fieldstart.watersport");
        assertEquals(5, getWeatherTurns()); // the turn the rain started on is not counted
        assertEquals(Map.of("Reflect", 5), getScreensForSide("player"));
        assertTrue(getScreensForSide("opponent").isEmpty());

        handle("cobblemon.battle.turn.2", "cobblemon.battle.turn.2"); // a turn seen twice counts once
        assertEquals(4, getWeatherTurns());
        assertEquals(Map.of("Reflect", 4), getScreensForSide("player"));
        // Magnet Rise and Water Sport, begun in turn 1, drop to 4 at turn 2 like Reflect.
        assertEquals(4, getMagnetRiseTurns("Pikachu"));
        assertEquals(4, getWaterSportTurns());

        handle("cobblemon.battle.turn.3", "cobblemon.battle.turn.4", "cobblemon.battle.turn.5");
        assertEquals("Rain", getCurrentWeather());
        // Turns 3, 4 and 5 take one each, 4 down to 1, and the weather is still named with one
        // turn left.
        assertEquals(1, getWeatherTurns());
        assertEquals(Map.of("Reflect", 1), getScreensForSide("player"));
        assertEquals(1, getMagnetRiseTurns("Pikachu"));

        handle("cobblemon.battle.turn.6");
        // At 0 the weather is cleared, but the Reflect entry stays in the map with 0.
        assertEquals("", getCurrentWeather());
        assertEquals(0, getWeatherTurns());
        assertEquals(Map.of("Reflect", 0), getScreensForSide("player"));
        GameHost.endBattle();
    }

    @Test
    void hazardsStackUpToTheirLayersOnTheirSideAndStay() {
        GameHost.startBattle();
        // The second Stealth Rock adds nothing, Spikes stop at three layers of the four sent, and
        // neither is lowered by the two turns.
        handle("cobblemon.battle.sidestart.opponent.stealthrock", "cobblemon.battle.sidestart.opponent.stealthrock");
        for (int i = 0; i < 4; i++) handle("cobblemon.battle.sidestart.opponent.spikes");
        handle("cobblemon.battle.turn.1", "cobblemon.battle.turn.2");

        assertEquals(Map.of("Stealth Rock", 1, "Spikes", 3), getHazardsForSide("opponent"));
        assertTrue(getHazardsForSide("player").isEmpty());
        GameHost.endBattle();
    }

    @Test
    void statStagesStayWithinSix() {
        GameHost.startBattle();
        // Four sharp boosts would pass 6, and five drastic drops from 6 would pass -6; both ends
        // are held to 6 and -6.
        for (int i = 0; i < 4; i++) handle("cobblemon.battle.boost.sharp|Pikachu|cobblemon.stat.attack.name");
        assertEquals(6, getStatStagesForPokemon("Pikachu").get("attack"));
        for (int i = 0; i < 5; i++) handle("cobblemon.battle.unboost.drastic|Pikachu|cobblemon.stat.attack.name");
        assertEquals(-6, getStatStagesForPokemon("Pikachu").get("attack"));
        // Stages are kept only for the Pokémon a line names.
        assertTrue(getStatStagesForPokemon("Gyarados").isEmpty());
        GameHost.endBattle();
    }

    @Test
    void switchingOutClearsOnlyThatPokemonsStatStages() {
        GameHost.startBattle();
        handle("cobblemon.battle.boost.sharp|Mew|cobblemon.stat.attack.name",
                "cobblemon.battle.boost.sharp|Mewtwo|cobblemon.stat.attack.name",
                "cobblemon.battle.withdraw|Mew");
        // Withdraw clears by the whole name, not by a part of it.
        assertTrue(getStatStagesForPokemon("Mew").isEmpty());
        assertEquals(2, getStatStagesForPokemon("Mewtwo").get("attack")); // its name holds "Mew"
        GameHost.endBattle();
    }

    @Test
    void sidesComeFromThePlayersRequestAndTheTrainerOfASwitchIn() {
        // The player is on side 2, as a challenged player is
        ClientBattle battle = new ClientBattle();
        ClientBattleActor npc = new ClientBattleActor("p1", class_2561.method_43470("Trainer"), BattleExample.NPC);
        ClientBattleActor player = new ClientBattleActor("p2", class_2561.method_43470("Ash"), BattleExample.PLAYER);
        battle.getSide1().addActor(npc);
        battle.getSide2().addActor(player);
        Pokemon pikachu = BattleExample.pokemon("Pikachu", "poke_ball");
        player.getPokemon().add(pikachu);
        BattleExample.onField(npc, BattleExample.pokemon("Gyarados", "great_ball"));
        battle.getPendingActionRequests().add(new SingleActionRequest(BattleExample.onField(player, pikachu)));
        // Ending any running battle first resets the subscriber; the battle is then set directly
        // rather than through startBattle so this side layout is kept, and the tick lets the mod
        // see it.
        GameHost.endBattle();
        CobblemonClient.INSTANCE.setBattle(battle);
        GameHost.tick();

        assertTrue(isOpponentPokemon("Gyarados"));
        assertFalse(isOpponentPokemon("Pikachu"));

        // A switch line names a trainer and a Pokémon; the trainer's name decides which side the
        // newcomer joins.
        handle("cobblemon.battle.switch|Ash|Lapras", "cobblemon.battle.switch|Trainer|Onix");
        assertTrue(isLocalPlayerPokemon("Lapras"));
        assertFalse(isOpponentPokemon("Lapras"));
        assertTrue(isOpponentPokemon("Onix"));
        assertFalse(isLocalPlayerPokemon("Onix"));
        GameHost.endBattle();
    }

    @Test
    void transformPacketMarksThePokemonAtItsPositionMega() {
        GameHost.startBattle(List.of(BattleExample.pokemon("Ampharos", "poke_ball")), List.of(BattleExample.pokemon("Gyarados", "great_ball")));
        assertFalse(isMegaEvolved("Ampharos"));
        ClientBattlePokemon mega = new ClientBattlePokemon(UUID.randomUUID(), class_2561.method_43470("Gyarados"), new Species("Gyarados"), 100, 100);

        // In GameHost's battle the player holds p1, so p2a names the opponent's first slot, and
        // the Pokémon there is marked.
        BattleTransformPokemonHandler.INSTANCE.handle(new BattleTransformPokemonPacket("p2a", mega, false), GameHost.CLIENT);
        assertTrue(isMegaEvolved("Gyarados"));
        assertFalse(isMegaEvolved("Ampharos")); // the opponent's position, not the first active Pokemon

        mega = new ClientBattlePokemon(UUID.randomUUID(), class_2561.method_43470("Ampharos"), new Species("Ampharos"), 100, 100);
        BattleTransformPokemonHandler.INSTANCE.handle(new BattleTransformPokemonPacket("p1a", mega, true), GameHost.CLIENT);
        assertTrue(isMegaEvolved("Ampharos"));
        GameHost.endBattle();
    }

    @Test
    void keysOutsideCobblemonBattleChangeNothing() {
        GameHost.startBattle();
        // A key from another namespace and a cobblemon key outside "cobblemon.battle." both leave
        // weather unset.
        handle("othermod.battle.weather.rain.start|Gyarados", "cobblemon.ui.weather.rain.start|Gyarados");
        assertEquals("", getCurrentWeather());
        assertEquals(0, getWeatherTurns());
        GameHost.endBattle();
    }

    /** The colour of the part of a coloured line that reads exactly as given. */
    static Integer color(class_2561 line, String part) {
        // Only direct parts are searched, and the first whose text equals part gives the colour;
        // null when none matches.
        for (class_2561 sibling : line.method_10855()) {
            if (sibling.getString().equals(part)) return sibling.method_10866().color();
        }
        return null;
    }
}
