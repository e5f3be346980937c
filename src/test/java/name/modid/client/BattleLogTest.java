/*
 * Checks the battle log: Cobblemon battle messages reach BattleLogger as plain lines, the B key
 * opens the log screen only when no other screen is open, text fragments are joined into lines,
 * and held items and legacy parsing feed the battle state. Messages go in through GameHost.handle,
 * which builds a translated packet and ticks, or through say, which sends raw text with no tick.
 * The log is kept across tests, so each test counts only the lines added after the size it noted.
 */
package name.modid.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.net.battle.BattleMessageHandler;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMessagePacket;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import name.modid.GameHost;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

import example.BattleExample;

class BattleLogTest {

    /**
     * Sends a press (action 1) through the client's keyboard handler, so the mod's key handling
     * sees it as it would in the game.
     */
    private static void press(int key) {
        GameHost.CLIENT.field_1774.method_1466(0L, key, 0, 1, 0);
    }

    /** Cobblemon's handler handles one packet of plain lines. */
    private static void say(String line) {
        // Unlike GameHost.handle, the text is not translated and no tick follows, so anything
        // logged comes from the handler itself.
        BattleMessageHandler.INSTANCE.handle(new BattleMessagePacket(class_2561.method_43470(line)), GameHost.CLIENT);
    }

    /** The lines logged since the given count. */
    private static List<String> loggedSince(int count) {
        // count must not exceed the current size, or subList throws.
        List<String> all = BattleLogger.getMessages();
        return all.subList(count, all.size());
    }

    @Test
    void battleLinesReachTheLogAndBShowsThem() {
        // Registering thunderbolt with the electric type lets the move name resolve and take its
        // type's colour, checked below.
        Moves.INSTANCE.register(new MoveTemplate("thunderbolt", new ElementalType("electric")));
        // No screen may be open, or B is ignored, as the next test shows.
        GameHost.CLIENT.method_1507(null);
        GameHost.startBattle();
        int before = BattleLogger.getMessages().size();
        GameHost.handle("cobblemon.battle.weather.rain.start|Gyarados");
        GameHost.handle("cobblemon.battle.used_move_on|Pikachu|cobblemon.move.thunderbolt|Gyarados");
        List<String> lines = List.of("It started to rain!", "Pikachu used Thunderbolt on Gyarados!");
        // Each translated key yields one finished line, so exactly these two are logged.
        assertEquals(lines, loggedSince(before));

        // The press alone opens nothing; the log screen appears on the next tick.
        press(66);
        GameHost.tick();
        assertInstanceOf(BattleLogScreen.class, GameHost.CLIENT.field_1755);
        List<class_2561> shown = new ArrayList<>();
        // This drawing context records every text it is asked to draw, so the test reads what the
        // log screen renders.
        GameHost.CLIENT.field_1755.method_25394(new class_332() {
            @Override
            public int method_27535(class_327 font, class_2561 text, int x, int y, int color) {
                shown.add(text);
                return super.method_27535(font, text, x, y, color);
            }
        }, 0, 0, 0f);
        List<String> texts = shown.stream().map(class_2561::getString).toList();
        // Lines from earlier tests may be drawn above, so only the last two texts are compared.
        assertEquals(lines, texts.subList(texts.size() - 2, texts.size())); // newest at the bottom
        class_2561 moveLine = shown.get(shown.size() - 1);
        // The move is coloured by its type and the opponent's name by another colour, each read
        // from the line's parts with BattleMessageSubscriberTest.color.
        assertEquals(0xF8D030, BattleMessageSubscriberTest.color(moveLine, "Thunderbolt"));
        assertEquals(0xFF5555, BattleMessageSubscriberTest.color(moveLine, "Gyarados"));

        // The log screen closes on this key at once, without a tick.
        press(256);
        assertNull(GameHost.CLIENT.field_1755);
        GameHost.endBattle();
    }

    @Test
    void bDoesNothingWhileAnotherScreenIsOpen() {
        BattleGUI battleScreen = new BattleGUI();
        GameHost.CLIENT.method_1507(battleScreen);
        // With the battle screen open, the B press leaves that screen in place at the tick.
        press(66);
        GameHost.tick();
        assertSame(battleScreen, GameHost.CLIENT.field_1755);

        // B pressed, then a screen opens before the tick
        GameHost.CLIENT.method_1507(null);
        press(66);
        GameHost.CLIENT.method_1507(battleScreen);
        // The open screen is checked at the tick, not at the press, so the screen opened in
        // between keeps its place.
        GameHost.tick();
        assertSame(battleScreen, GameHost.CLIENT.field_1755);
        GameHost.CLIENT.method_1507(null);
    }

    @Test
    void fragmentsJoinUntilALineEndsOrAGapPasses() throws InterruptedException {
        GameHost.startBattle();
        int before = BattleLogger.getMessages().size();
        // "Turn 1" does not end a line, so nothing is logged until the next fragment joins it with
        // a space.
        say("Turn 1");
        assertEquals(List.of(), loggedSince(before)); // waits for the rest of its line
        say("It started to rain!");
        assertEquals(List.of("Turn 1 It started to rain!"), loggedSince(before));

        say("Turn 2");
        // A pause of 150 ms is longer than the gap the joiner waits, so "Turn 2" is logged alone
        // rather than joined to the next fragment.
        Thread.sleep(150);
        say("Is it raining?");
        // "Is it raining?" ends its line, so it is logged at once without waiting for more.
        assertEquals(List.of("Turn 1 It started to rain!", "Turn 2", "Is it raining?"), loggedSince(before));
        say("The rain continues.");
        // Index before + 3 is the fourth line logged in this test.
        assertEquals("The rain continues.", BattleLogger.getMessages().get(before + 3));
        GameHost.endBattle();
    }

    @Test
    void heldItemsComeFromThePlayersTeamAndParty() {
        Pokemon pikachu = BattleExample.pokemon("Pikachu", "poke_ball");
        pikachu.swapHeldItem(new class_1799(new class_1792(class_2960.method_60655("cobblemon", "damp_rock")), 1));
        Pokemon clefairy = BattleExample.pokemon("Clefairy", "poke_ball");
        clefairy.swapHeldItem(new class_1799(new class_1792(class_2960.method_60655("cobblemon", "light_clay")), 1));
        // Only Pikachu is added to the client's party storage; Clefairy is only in the battle team
        // and, being second, not on the field.
        Cobblemon.INSTANCE.getStorage().getParty(BattleExample.PLAYER, GameHost.CLIENT.field_1687.method_30349()).add(pikachu);
        GameHost.startBattle(List.of(pikachu, clefairy), List.of(BattleExample.pokemon("Gyarados", "great_ball")));

        GameHost.handle("cobblemon.battle.weather.rain.start|Pikachu");
        // Rain started by Pikachu, which holds damp_rock, lasts 8 turns instead of 5.
        assertEquals(8, BattleMessageSubscriber.getWeatherTurns());
        assertEquals("damp_rock", BattleMessageSubscriber.getHeldItem("Pikachu"));
        GameHost.handle("cobblemon.battle.weather.rain.start|Gyarados");
        assertEquals(5, BattleMessageSubscriber.getWeatherTurns()); // the rock is not the opponent's

        // Reflect on the player's side gets 8 turns from Clefairy's light_clay though Clefairy is
        // not on the field; the opponent's side gets 5.
        GameHost.handle("cobblemon.battle.sidestart.ally.reflect");
        GameHost.handle("cobblemon.battle.sidestart.opponent.reflect");
        assertEquals(Map.of("Reflect", 8), BattleMessageSubscriber.getScreensForSide("player"));
        assertEquals(Map.of("Reflect", 5), BattleMessageSubscriber.getScreensForSide("opponent"));
        GameHost.endBattle();
    }

    /**
     * Legacy parsing is read once, when the subscriber loads, from -Dbattleextras.legacyParsing: this runs only in a
     * JVM started with it (e.g. mvn -o test -Dtest=BattleLogTest -Dbattleextras.legacyParsing=true).
     */
    @Test
    @EnabledIfSystemProperty(named = "battleextras.legacyParsing", matches = "true")
    void legacyParsingCountsDownThePlayersPP() {
        GameHost.startBattle();
        // initializeMovePP seeds current and max PP; a use by the player's Pikachu takes one, 15
        // to 14.
        BattleMessageSubscriber.initializeMovePP("Pikachu", "Thunderbolt", 15, 15);
        GameHost.handle("cobblemon.battle.used_move|Pikachu|cobblemon.move.thunderbolt");
        assertEquals(14, BattleMessageSubscriber.getMovePP("Pikachu", "Thunderbolt")[0]);
        GameHost.handle("cobblemon.battle.used_move|Gyarados|cobblemon.move.thunderbolt");
        assertEquals(14, BattleMessageSubscriber.getMovePP("Pikachu", "Thunderbolt")[0]); // the opponent's use

        BattleMessageSubscriber.initializeMovePP("Raichu", "Thunderbolt", 15, 15);
        // The raw line carries the player's name before Pikachu, and only Pikachu loses a point,
        // 14 to 13; Raichu's seeded PP stays at 15.
        say("Ash's Pikachu used Thunderbolt!");
        assertEquals(13, BattleMessageSubscriber.getMovePP("Pikachu", "Thunderbolt")[0]);
        assertEquals(15, BattleMessageSubscriber.getMovePP("Raichu", "Thunderbolt")[0]);
        GameHost.endBattle();
    }

    @Test
    @EnabledIfSystemProperty(named = "battleextras.legacyParsing", matches = "true")
    void legacyParsingGivesFocusEnergyACritStage() {
        GameHost.startBattle();
        // Getting pumped adds two stages under the key "Crit".
        say("Ash's Pikachu is getting pumped!");
        assertEquals(2, BattleMessageSubscriber.getStatStagesForPokemon("Pikachu").get("Crit"));
        GameHost.endBattle();
    }
}
