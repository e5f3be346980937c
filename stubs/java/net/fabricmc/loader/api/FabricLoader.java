// Stand-in for Fabric Loader's API (net.fabricmc.loader.api.FabricLoader): the config folder,
// which mods are present and their entrypoints, read from the fabric.mod.json files on the class path.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/** The loader as mods see it. */
public final class FabricLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(FabricLoader.class);
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The system property fabric.configDir, or "config" under the working directory. */
    public Path getConfigDir() {
        return Path.of(System.getProperty("fabric.configDir", "config")).toAbsolutePath();
    }

    /** True if a fabric.mod.json on the class path has this id. */
    public boolean isModLoaded(String id) {
        for (JsonObject mod : mods()) {
            if (mod.has("id") && mod.get("id").getAsString().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A new instance of every class that a fabric.mod.json lists under "entrypoints" then key,
     * loaded through the system class loader (so that mixins apply) and made with its no-arg constructor.
     */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        // Each call makes fresh instances; Fabric Loader reuses one instance per entrypoint.
        List<T> entrypoints = new ArrayList<>();
        for (JsonObject mod : mods()) {
            JsonObject all = mod.getAsJsonObject("entrypoints");
            if (all == null || !all.has(key)) {
                continue;
            }
            for (JsonElement entry : all.getAsJsonArray(key)) {
                // an entry is a class name, or an object with "value" (and "adapter")
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                LOGGER.debug("Entrypoint {}: {}", key, name);
                try {
                    // The value is taken as a class name only; Fabric Loader also takes
                    // Class::member and uses the adapter.
                    Class<?> c = Class.forName(name, true, ClassLoader.getSystemClassLoader());
                    entrypoints.add(type.cast(c.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not create entrypoint " + name, e);
                }
            }
        }
        return entrypoints;
    }

    private static List<JsonObject> mods() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            Enumeration<URL> urls = ClassLoader.getSystemClassLoader().getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    mods.add(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read fabric.mod.json", e);
        }
        return mods;
    }
}
