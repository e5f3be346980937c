/*
 * Checks what the mod draws on the HUD in a battle by reading the text each frame records: the
 * ability popup, how long it lasts and that a repeat doesn't add another, and the turn counter,
 * each also with its config switch off and then back on.
 */
package name.modid.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import name.modid.GameHost;

import org.junit.jupiter.api.Test;

class HudRenderTest {

    private static final String INTIMIDATE = "cobblemon.battle.ability.intimidate|Gyarados|cobblemon.ability.intimidate";
    private static final List<String> POPUP = List.of("Ability Activated!", "Gyarados's Intimidate");

    @Test
    void abilityPopupShowsOnceForItsFrames() throws InterruptedException {
        GameHost.startBattle();
        GameHost.handle(INTIMIDATE);
        // Frame 1 already draws both lines of the popup.
        assertEquals(POPUP, GameHost.hudFrame().drawn);
        Thread.sleep(1600); // past the subscriber's 1.5 s repeat window, while the popup still shows
        GameHost.handle(INTIMIDATE);
        assertEquals(POPUP, GameHost.hudFrame().drawn); // no second popup
        // With frames 1 and 2 above and 3 to 178 here, frame 179 is the popup's last and frame 180
        // draws nothing.
        for (int frame = 3; frame < 179; frame++) GameHost.hudFrame();
        assertEquals(POPUP, GameHost.hudFrame().drawn); // frame 179
        assertEquals(List.of(), GameHost.hudFrame().drawn);

        // The finally block turns popups back on even if the assert fails, so other tests still
        // see them.
        BattleExtrasConfig.get().enableAbilityPopups = false;
        try {
            GameHost.handle("cobblemon.battle.ability.static|Pikachu|cobblemon.ability.static");
            assertEquals(List.of(), GameHost.hudFrame().drawn);
        } finally {
            BattleExtrasConfig.get().enableAbilityPopups = true;
            for (int frame = 0; frame < 180; frame++) GameHost.hudFrame(); // the popup kept while off runs out
        }
        GameHost.endBattle();
    }

    @Test
    void turnCounterShowsTheTurnDuringTheBattle() {
        GameHost.startBattle();
        GameHost.handle("cobblemon.battle.turn.3");
        // The counter draws "Turn 3" and nothing else.
        assertEquals(List.of("Turn 3"), GameHost.hudFrame().drawn);

        BattleExtrasConfig.get().enableTurnCounter = false;
        try {
            assertEquals(List.of(), GameHost.hudFrame().drawn);
        } finally {
            BattleExtrasConfig.get().enableTurnCounter = true;
        }

        GameHost.endBattle();
        // Once the battle ends, the counter is no longer drawn.
        assertEquals(List.of(), GameHost.hudFrame().drawn);
    }
}
