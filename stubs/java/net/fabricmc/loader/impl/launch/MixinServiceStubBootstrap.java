// Stand-in for Fabric Loader's Mixin service bootstrap (MixinServiceKnotBootstrap): names MixinServiceStub to Mixin.
package net.fabricmc.loader.impl.launch;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

/** Tells Mixin which service class goes with this launcher; nothing to prepare. */
public class MixinServiceStubBootstrap implements IMixinServiceBootstrap {

    @Override
    public String getName() {
        return "BattleExtrasStubLauncher";
    }

    @Override
    public String getServiceClassName() {
        return MixinServiceStub.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
