/*
 * Checks two guards: on Cobblemon's PC screen some key presses are stopped before they reach the
 * screen unless PC navigation is off in the config, and Controlify and MidnightControls do nothing
 * while the battle screen is open. Keys are sent through the client's keyboard handler to screens
 * that record what arrives. After each test the open screen is cleared and options are loaded
 * again from the temp folder, so the option turned off here does not carry into other tests.
 */
package name.modid.client;

import static name.modid.GameHost.CLIENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.gui.pc.PCGUI;

import dev.isxander.controlify.Controlify;
import dev.isxander.controlify.controller.ControllerEntity;
import dev.isxander.controlify.screenop.ScreenProcessor;
import dev.isxander.controlify.virtualmouse.VirtualMouseHandler;
import eu.midnightdust.midnightcontrols.client.MidnightControlsClient;
import eu.midnightdust.midnightcontrols.client.compat.ControlsMode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import name.modid.GameHost;

import net.minecraft.class_2561;
import net.minecraft.class_437;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NavigationGuardTest {
    @TempDir
    Path dir;

    @AfterEach
    void restore() {
        CLIENT.field_1755 = null;
        // The property points at the temp folder only for this load and is then set back.
        String configDir = System.getProperty("fabric.configDir");
        System.setProperty("fabric.configDir", dir.toString());
        BattleExtrasConfig.load();
        System.setProperty("fabric.configDir", configDir);
    }

    @Test
    void navigationKeysAreStoppedOnThePCScreen() {
        GameHost.load();
        RecordingPCGUI pc = new RecordingPCGUI();
        // Of the three presses only 69 reaches the PC screen; 263 and 87 are stopped.
        assertEquals(List.of(69), press(pc, 263, 87, 69));
        // Action 0 sends a release, which the screen records as -263.
        CLIENT.field_1774.method_1466(0L, 263, 0, 0, 0);
        assertEquals(List.of(69, -263), pc.keys(), "a release is not stopped");
        // Called directly, the screen answers true for the guarded keys and false for 69.
        assertTrue(pc.method_25404(263, 0, 0));
        assertTrue(pc.method_25404(87, 0, 0));
        assertFalse(pc.method_25404(69, 0, 0));

        OtherScreen other = new OtherScreen();
        // A screen that is not the PC screen gets every key, and 263 is not answered true.
        assertEquals(List.of(263, 87), press(other, 263, 87));
        assertFalse(other.method_25404(263, 0, 0));

        // With PC navigation off, a new PC screen receives the keys like any other screen.
        BattleExtrasConfig.get().enablePCNavigation = false;
        RecordingPCGUI unguarded = new RecordingPCGUI();
        assertEquals(List.of(263, 87), press(unguarded, 263, 87));
        assertFalse(unguarded.method_25404(263, 0, 0));
    }

    @Test
    void controllerModsPauseWhileTheBattleScreenIsOpen() throws ReflectiveOperationException {
        GameHost.load();
        Controlify controlify = new Controlify();
        ScreenProcessor<?> processor = new ScreenProcessor<>();
        VirtualMouseHandler mouse = new VirtualMouseHandler();
        // MidnightControls counts ticks in a static field shared across tests, so only the change
        // from this value is checked.
        int midnight = MidnightControlsClient.processedTicks;

        CLIENT.method_1507(new BattleGUI());
        runControllerMods(controlify, processor, mouse);
        // With the battle screen open, no counter moves.
        assertEquals(List.of(0, 0, 0, midnight), List.of(controlify.processedTicks, processor.processedSteps, mouse.processedSteps, MidnightControlsClient.processedTicks));

        CLIENT.method_1507(null);
        runControllerMods(controlify, processor, mouse);
        // With no screen, Controlify and MidnightControls count one tick each, and the mouse
        // handler counts one step for each of its three calls.
        assertEquals(List.of(1, 3, 3, midnight + 1), List.of(controlify.processedTicks, processor.processedSteps, mouse.processedSteps, MidnightControlsClient.processedTicks));

        // The controls-mode method is found by name through reflection; NONE means
        // MidnightControls' own controls stay off on the PC screen.
        assertEquals(ControlsMode.NONE, PCGUI.class.getMethod("midnightcontrols$getControlsMode").invoke(new PCGUI()));
    }

    private static void runControllerMods(Controlify controlify, ScreenProcessor<?> processor, VirtualMouseHandler mouse) {
        // Calls each controller mod's entry once with a fresh controller, in the order the counts
        // above assume.
        ControllerEntity controller = new ControllerEntity();
        controlify.tick(CLIENT);
        processor.onControllerUpdate(controller);
        mouse.handleControllerInput(controller);
        mouse.updateMouse();
        mouse.onScreenChanged();
        MidnightControlsClient.onTick(CLIENT);
    }

    /** Opens the screen, presses the keys through the keyboard handler and returns those that reached the screen. */
    private static List<Integer> press(Recording screen, int... keys) {
        // The screen is opened first so the handler delivers to it; the list returned is a copy,
        // so later keys don't change it.
        CLIENT.method_1507((class_437) screen);
        for (int key : keys) {
            CLIENT.field_1774.method_1466(0L, key, 0, 1, 0);
        }
        return new ArrayList<>(screen.keys());
    }

    interface Recording {
        List<Integer> keys();
    }

    /** Records the keys pressed on it, and those released as negative numbers. */
    static class RecordingPCGUI extends PCGUI implements Recording {
        private final List<Integer> keys = new ArrayList<>();

        /**
         * Records each press, then passes it on so the PC screen's own handling and its answer
         * stay as they are.
         */
        @Override
        public boolean method_25404(int key, int scanCode, int modifiers) {
            keys.add(key);
            return super.method_25404(key, scanCode, modifiers);
        }

        @Override
        public boolean method_16803(int key, int scanCode, int modifiers) {
            keys.add(-key);
            return super.method_16803(key, scanCode, modifiers);
        }

        public List<Integer> keys() {
            return keys;
        }
    }

    /**
     * A plain screen, not the PC screen, to show the guard leaves other screens' keys alone.
     */
    static class OtherScreen extends class_437 implements Recording {
        private final List<Integer> keys = new ArrayList<>();

        OtherScreen() {
            super(class_2561.method_43470("Other"));
        }

        @Override
        public boolean method_25404(int key, int scanCode, int modifiers) {
            keys.add(key);
            return super.method_25404(key, scanCode, modifiers);
        }

        public List<Integer> keys() {
            return keys;
        }
    }
}
