/*
 * Hands Mod Menu a constructor reference to BattleExtrasConfigScreen, so the mod's config screen
 * opens from that menu.
 */
package name.modid.fabric.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import name.modid.client.BattleExtrasConfigScreen;

public class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return BattleExtrasConfigScreen::new;
    }
}
