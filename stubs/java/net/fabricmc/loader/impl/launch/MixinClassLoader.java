// Stand-in for Fabric Loader's launcher class loader (Knot): defines the game's, the mod's and the tests'
// classes itself and weaves the mod's mixins into them with the real Mixin library.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The system class loader of runs and tests (-Djava.system.class.loader=this class).
 * Every class whose .class file the parent finds in a directory (a file: URL: target/classes,
 * target/test-classes) is defined here, after Mixin's transformer has seen its bytes.
 * Everything else (JDK and jars), and this package, is left to the parent.
 * Mixin boots on the first class defined here; it cannot boot earlier, while the JVM is still
 * constructing the system class loader.
 */
public class MixinClassLoader extends ClassLoader {

    private static final String OWN_PACKAGE = "net.fabricmc.loader.impl.launch.";

    private static volatile MixinClassLoader instance;

    private final Map<String, ProtectionDomain> domains = new HashMap<>();
    private IMixinTransformer transformer;
    private boolean booting;
    private boolean booted;

    public MixinClassLoader(ClassLoader parent) {
        super(parent);
        // No logging here: SLF4J would ask for the system class loader, which is being constructed.
        instance = this;
    }

    /** The loader the JVM made its system class loader, or null if none was. */
    static MixinClassLoader instance() {
        return instance;
    }

    /** Called by the Mixin service when Mixin offers its transformer. */
    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                URL url = name.startsWith(OWN_PACKAGE) ? null : getParent().getResource(name.replace('.', '/') + ".class");
                if (url == null || !"file".equals(url.getProtocol())) {
                    return super.loadClass(name, resolve);
                }
                c = define(name, url);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    private Class<?> define(String name, URL url) throws ClassNotFoundException {
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        if (!booted && !booting) {
            boot();
        }
        // Classes loaded while Mixin boots stay unwoven; Knot boots Mixin before any game class is
        // loaded.
        if (booting) {
            log().debug("Defining {} untransformed: Mixin is booting", name);
        } else {
            if (transformer == null) {
                throw new IllegalStateException("Mixin has no transformer: it failed to boot");
            }
            bytes = transformer.transformClassBytes(name, name, bytes);
        }
        return defineClass(name, bytes, 0, bytes.length, domain(name, url));
    }

    /** A protection domain whose code source is the directory the class was found in. */
    private ProtectionDomain domain(String name, URL url) {
        String spec = url.toString();
        String root = spec.substring(0, spec.length() - (name.replace('.', '/') + ".class").length());
        return domains.computeIfAbsent(root, r -> {
            try {
                return new ProtectionDomain(new CodeSource(new URL(r), (Certificate[]) null), null, this, null);
            } catch (MalformedURLException e) {
                return null;
            }
        });
    }

    private void boot() {
        booting = true;
        try {
            log().debug("Booting Mixin");
            MixinBootstrap.init();
            // Always the client side; Fabric Loader takes the side from the environment it runs
            // in.
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            for (String config : mixinConfigs()) {
                log().debug("Adding mixin configuration {}", config);
                Mixins.addConfiguration(config);
            }
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            log().debug("Mixin booted");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not boot Mixin", e);
        } finally {
            booting = false;
            booted = true;
        }
    }

    /** The mixin configurations named by the "mixins" arrays of every fabric.mod.json on the class path. */
    private List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        try {
            Enumeration<URL> mods = getParent().getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                try (InputStream in = mods.nextElement().openStream()) {
                    JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (mod.has("mixins")) {
                        for (JsonElement config : mod.getAsJsonArray("mixins")) {
                            // an entry is a file name, or an object with "config" and "environment"
                            configs.add(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read fabric.mod.json", e);
        }
        return configs;
    }

    private static Logger log() {
        return LoggerFactory.getLogger(MixinClassLoader.class);
    }
}
