package name.modid;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.net.battle.BattleMessageHandler;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMessagePacket;
import com.cobblemon.mod.common.pokemon.Pokemon;

import example.BattleExample;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_638;
import net.minecraft.class_746;

/**
 * The game's part for the tests: the mod's entrypoints loaded once, as Fabric does, and a client with a player.
 */
public final class GameHost {
    public static final class_310 CLIENT = class_310.method_1551();

    static {
        // A static block runs once per JVM, so load() needs no body: calling it only makes sure
        // this class has initialised.
        BattleExample.loadEntrypoints();
        // The player uses the same BattleExample.PLAYER that the tests' parties and battle actors
        // use.
        CLIENT.field_1724 = new class_746("Ash", BattleExample.PLAYER);
        CLIENT.field_1687 = new class_638();
    }

    /** Loads the entrypoints if no test has yet. */
    public static void load() {
    }

    public static void tick() {
        BattleExample.tick(CLIENT);
    }

    /** Has Cobblemon's message handler handle one line "translation.key|arg|arg...", then ticks. */
    public static void handle(String line) {
        // The line goes through Cobblemon's own handler rather than straight to the mod.
        BattleMessageHandler.INSTANCE.handle(new BattleMessagePacket(BattleExample.message(line)), CLIENT);
        tick();
    }

    /** Fires one HUD frame and returns what it drew. */
    public static class_332 hudFrame() {
        class_332 graphics = new class_332();
        // The lambda answers 1.0f for whatever argument it is given.
        HudRenderCallback.EVENT.invoker().onHudRender(graphics, runsNormally -> 1.0f);
        return graphics;
    }

    /** Ends any battle, then starts a client battle of the player's team against the NPC's, each first one on the field. */
    public static ClientBattle startBattle(List<Pokemon> team, List<Pokemon> npcTeam) {
        // Ending first gives the mod a tick with no battle, so state from an earlier battle is
        // reset before this one.
        endBattle();
        ClientBattle battle = BattleExample.clientBattle(team, npcTeam);
        CobblemonClient.INSTANCE.setBattle(battle);
        // The tick lets the mod pick up the new battle before the caller sends any lines.
        tick();
        return battle;
    }

    /** Pikachu against Gyarados. */
    public static ClientBattle startBattle() {
        return startBattle(List.of(BattleExample.pokemon("Pikachu", "poke_ball")), List.of(BattleExample.pokemon("Gyarados", "great_ball")));
    }

    /** The client battle is gone; a tick lets the mod see it. */
    public static void endBattle() {
        CobblemonClient.INSTANCE.setBattle(null);
        tick();
    }
}
