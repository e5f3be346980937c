/*
 * Checks the mod's options file and its config screen against a temporary config folder. Before
 * each test the game host is loaded and the fabric.configDir property is pointed at a JUnit temp
 * folder, so BattleExtrasConfig.load reads and writes the file there. Afterwards a load from a
 * "defaults" subfolder that holds no file brings every option back to its default, the property is
 * set back and the open screen is cleared. The screen test reaches the options screen through the
 * Mod Menu entrypoint, as the game would.
 */
package name.modid.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import name.modid.GameHost;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BattleExtrasConfigTest {
    @TempDir
    Path dir;
    private String configDir;

    @BeforeEach
    void useTempConfigDir() {
        GameHost.load();
        // Kept so restoreDefaults can put the property back; System.setProperty rejects a null
        // value, so the property must already be set when the tests run.
        configDir = System.getProperty("fabric.configDir");
        System.setProperty("fabric.configDir", dir.toString());
    }

    @AfterEach
    void restoreDefaults() {
        // A folder with no options file loads as defaults, as the second test shows for a missing
        // file, so a test's edits don't carry into the next test.
        System.setProperty("fabric.configDir", dir.resolve("defaults").toString());
        BattleExtrasConfig.load();
        System.setProperty("fabric.configDir", configDir);
        GameHost.CLIENT.field_1755 = null;
    }

    @Test
    void screenSwitchesOptionsAndDoneSavesAndGoesBack() throws IOException {
        BattleExtrasConfig.load();
        // The first Mod Menu entrypoint is taken as this mod's; its factory builds the options
        // screen over whatever parent it is given.
        ModMenuApi modMenu = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).get(0);
        // Any screen works as the parent; Done and Escape are only checked to reopen this same
        // object.
        class_437 parent = new class_437(class_2561.method_43470("Mods")) {};
        GameHost.CLIENT.method_1507(parent);
        GameHost.CLIENT.method_1507(modMenu.getModConfigScreenFactory().create(parent));
        class_437 screen = GameHost.CLIENT.field_1755;

        // Popups are on after a fresh load, so one press turns them off and the label shows the
        // new value after the colon.
        class_4185 popups = button(screen, "Ability Popups");
        popups.method_25306();
        assertEquals("Ability Popups: OFF", popups.method_25369().getString());

        class_4185 style = button(screen, "Nameplate Style");
        // The style cycles 0, 1, 2 and back to 0, so three presses from the default land on it
        // again and the label reads Default.
        for (int expected : new int[] {1, 2, 0}) {
            style.method_25306();
            assertEquals(expected, BattleExtrasConfig.getNameplateStyle());
        }
        assertEquals("Nameplate Style: Default", style.method_25369().getString());

        // Done writes cobblemon-battle-extras.json into the temp folder and reopens the parent;
        // the file is checked as text, so a space after the colon is expected.
        button(screen, "Done").method_25306();
        assertTrue(Files.readString(dir.resolve("cobblemon-battle-extras.json")).contains("\"enableAbilityPopups\": false"));
        assertSame(parent, GameHost.CLIENT.field_1755);

        // Escape saves and goes back as Done does
        GameHost.CLIENT.method_1507(modMenu.getModConfigScreenFactory().create(parent));
        // A press on the new screen turns popups back on; that true reaches the file only through
        // the save on Escape.
        button(GameHost.CLIENT.field_1755, "Ability Popups").method_25306();
        GameHost.CLIENT.field_1755.method_25404(256, 0, 0);
        assertTrue(Files.readString(dir.resolve("cobblemon-battle-extras.json")).contains("\"enableAbilityPopups\": true"));
        assertSame(parent, GameHost.CLIENT.field_1755);
    }

    @Test
    void loadWritesDefaultsReadsEditsAndSurvivesBrokenFiles() throws IOException {
        Path file = dir.resolve("cobblemon-battle-extras.json");
        // With no file present, load writes one holding the defaults.
        BattleExtrasConfig.load();
        assertTrue(Files.readString(file).contains("\"enableAbilityPopups\": true"));

        // The file is read as given rather than rewritten from defaults, so the false it holds
        // takes effect.
        Files.writeString(file, "{\"enableAbilityPopups\": false}");
        BattleExtrasConfig.load();
        assertFalse(BattleExtrasConfig.isAbilityPopupsEnabled());
        assertTrue(BattleExtrasConfig.isTurnCounterEnabled(), "options missing from the file keep their defaults");

        // A cut-off JSON value and an empty file both fail to parse; load then gives the defaults
        // instead of keeping the false loaded before.
        for (String broken : new String[] {"{\"enableAbilityPopups\": fal", ""}) {
            Files.writeString(file, broken);
            BattleExtrasConfig.load();
            assertTrue(BattleExtrasConfig.isAbilityPopupsEnabled(), "defaults for \"" + broken + "\"");
        }
    }

    /**
     * Returns the first child whose label starts with the text, since labels carry their value
     * after a colon; every child must be a button because each is cast before its label is read,
     * and no match throws NoSuchElementException.
     */
    private static class_4185 button(class_437 screen, String label) {
        return (class_4185) screen.method_25396().stream()
                .filter(widget -> ((class_4185) widget).method_25369().getString().startsWith(label))
                .findFirst().orElseThrow();
    }
}
