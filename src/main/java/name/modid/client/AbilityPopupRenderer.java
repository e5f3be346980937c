package name.modid.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import name.modid.CobblemonBattleExtras;
import name.modid.platform.Services;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Renders popups when a Pokemon's ability activates.
 */
public class AbilityPopupRenderer {

    // Track active ability popups
    private static final List<AbilityPopup> activePopups = new ArrayList<>();

    // Track abilities we've already shown to avoid spam
    private static final Set<String> recentlyShown = new HashSet<>();

    // Timing constants (in render frames)
    private static final int POPUP_DURATION = 180;
    /**
     * Fading starts once ticksRemaining drops below 180 - 120 = 60, so a popup is fully opaque for
     * its first 120 frames.
     */
    private static final int FADE_START = 120; // Frames before fading starts
    private static final int DUPLICATE_COOLDOWN = 100;

    public static void init() {
        // Any Throwable is swallowed, so a failing frame skips the remaining popups, which are not
        // counted down for that frame.
        Services.EVENTS.registerHudRender((guiGraphics, tickDelta) -> {
            try {
                renderPopups(guiGraphics);
            } catch (Throwable ignored) {
                // Prevent critical errors from crashing the game
            }
        });

        CobblemonBattleExtras.LOGGER.debug("Ability popup renderer initialized");
    }

    /**
     * Shows an ability popup unless the same one is already on screen.
     */
    public static void showAbilityPopup(String pokemonName, String abilityName) {
        // Split camelCase ability names into words
        abilityName = formatAbilityName(abilityName);

        // The key uses the formatted name, so "HadronEngine" and "Hadron Engine" for the same
        // Pokemon count as one popup.
        String key = pokemonName + ":" + abilityName;

        // A repeat is dropped while the earlier popup is still on screen, not for a fixed
        // cooldown.
        if (recentlyShown.contains(key)) {
            return;
        }

        recentlyShown.add(key);
        activePopups.add(new AbilityPopup(pokemonName, abilityName, POPUP_DURATION, key));
    }

    /**
     * Inserts spaces into camelCase or PascalCase ability names.
     * Example: "HadronEngine" -> "Hadron Engine"
     */
    private static String formatAbilityName(String abilityName) {
        // Null or empty input is returned as is; a null name then gives the key "name:null".
        if (abilityName == null || abilityName.isEmpty()) {
            return abilityName;
        }

        // If already has spaces, assume it's formatted correctly
        if (abilityName.contains(" ")) {
            return abilityName;
        }

        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < abilityName.length(); i++) {
            char c = abilityName.charAt(i);
            // Add space before an uppercase letter that follows a lowercase one
            if (i > 0 && Character.isUpperCase(c) && Character.isLowerCase(abilityName.charAt(i - 1))) {
                formatted.append(' ');
            }
            formatted.append(c);
        }

        return formatted.toString();
    }

    /**
     * Shows an ability popup when an ability is activated.
     * This is the public API for external classes.
     */
    public static void showAbility(String pokemonName, String abilityName) {
        showAbilityPopup(pokemonName, abilityName);
    }

    /**
     * Renders active ability popups on screen.
     */
    private static void renderPopups(class_332 gui) {
        // Checked before the config so an empty list skips the config lookup.
        if (activePopups.isEmpty())
            return;
        // When disabled, popups stop counting down and keep their keys, so the same pairs stay
        // blocked until re-enabled.
        if (!BattleExtrasConfig.isAbilityPopupsEnabled())
            return;

        class_310 mc = class_310.method_1551();
        int screenWidth = mc.method_22683().method_4486();
        int screenHeight = mc.method_22683().method_4502();

        // Enable blending for transparency effects
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Starting Y position (below center)
        int y = screenHeight / 2 + 40;

        // Update and render popups
        Iterator<AbilityPopup> iterator = activePopups.iterator();
        while (iterator.hasNext()) {
            AbilityPopup popup = iterator.next();

            // The countdown runs once per rendered frame, so 180 frames last 3 seconds at 60 FPS
            // and longer at lower rates.
            popup.ticksRemaining--;

            if (popup.ticksRemaining <= 0) {
                // Clearing the key here is what lets the same Pokemon and ability pop up again.
                recentlyShown.remove(popup.key);
                iterator.remove();
                continue;
            }

            // Calculate alpha for fade effect
            float alpha = 1.0f;
            if (popup.ticksRemaining < (POPUP_DURATION - FADE_START)) {
                // At 30 frames left, alpha is 30 / 60 = 0.5.
                alpha = popup.ticksRemaining / (float) (POPUP_DURATION - FADE_START);
            }

            // Puts alpha in the top byte of the ARGB colour; 0.5 gives 127 << 24.
            int alphaInt = (int) (alpha * 255) << 24;

            // Build the text components
            class_2561 headerComp = class_2561.method_43471("ability.popup.header");
            class_2561 abilityComp = class_2561.method_43469("ability.popup.activated", popup.pokemonName, popup.abilityName);

            // Width based on the longest text
            int headerWidth = mc.field_1772.method_1727(headerComp.getString());
            int abilityWidth = mc.field_1772.method_1727(abilityComp.getString());
            int maxWidth = Math.max(headerWidth, abilityWidth);
            // The box is sized to the wider line, and each text line is then centred on its own.
            int x = (screenWidth - maxWidth) / 2;

            // Draw background
            int bgColor = ((int) (alpha * 192) << 24) | 0x202040;
            // Background alpha tops out at 192 of 255, so it stays partly see-through even before
            // fading.
            gui.method_25294(x - 6, y - 2, x + maxWidth + 6, y + 22, bgColor);

            // Border
            int borderColor = alphaInt | 0xFFD700; // Gold border
            // Four 1-pixel strips, top, bottom, left and right, just outside the background
            // rectangle.
            gui.method_25294(x - 7, y - 3, x + maxWidth + 7, y - 2, borderColor);
            gui.method_25294(x - 7, y + 22, x + maxWidth + 7, y + 23, borderColor);
            gui.method_25294(x - 7, y - 2, x - 6, y + 22, borderColor);
            gui.method_25294(x + maxWidth + 6, y - 2, x + maxWidth + 7, y + 22, borderColor);

            // Draw header text centered
            int headerColor = alphaInt | 0xFFD700;
            int headerX = (screenWidth - headerWidth) / 2;
            gui.method_27535(mc.field_1772, headerComp, headerX, y, headerColor);

            // Draw ability text centered
            int textColor = alphaInt | 0xFFFFFF;
            int abilityX = (screenWidth - abilityWidth) / 2;
            gui.method_27535(mc.field_1772, abilityComp, abilityX, y + 11, textColor);

            // The bordered box spans y - 3 to y + 23, 26 pixels, so 28 leaves a 2-pixel gap.
            y += 28; // Fixed spacing between popups
        }
    }

    /**
     * Mutable so the render loop can count ticksRemaining down in place.
     */
    private static class AbilityPopup {
        String pokemonName;
        String abilityName;
        int ticksRemaining;
        String key;

        AbilityPopup(String pokemonName, String abilityName, int ticks, String key) {
            this.pokemonName = pokemonName;
            this.abilityName = abilityName;
            this.ticksRemaining = ticks;
            this.key = key;
        }
    }
}
