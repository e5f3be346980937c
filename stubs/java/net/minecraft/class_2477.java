// Stand-in for Minecraft's Language (intermediary class_2477): the English texts of every
// assets/<namespace>/lang/en_us.json file on the class path.
package net.minecraft;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Merges the en_us.json of every namespace on the class path on first use, a later file's key
 * replacing an earlier one; the game's default language reads only the minecraft namespace's file.
 */
public final class class_2477 {
    private static class_2477 instance;
    private final Map<String, String> texts = new HashMap<>();

    private class_2477() {
        try {
            ClassLoader loader = class_2477.class.getClassLoader();
            for (URL url : Collections.list(loader.getResources("assets"))) {
                for (String namespace : namespaces(url)) {
                    URL lang = loader.getResource("assets/" + namespace + "/lang/en_us.json");
                    if (lang == null) continue;
                    try (Reader reader = new InputStreamReader(lang.openStream(), StandardCharsets.UTF_8)) {
                        Map<String, String> file = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() { }.getType());
                        texts.putAll(file);
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not read the language files", e);
        }
    }

    private static Iterable<String> namespaces(URL assets) throws IOException, URISyntaxException {
        if (assets.getProtocol().equals("jar")) {
            JarFile jar = ((JarURLConnection) assets.openConnection()).getJarFile();
            return jar.stream().map(e -> e.getName().split("/"))
                    .filter(parts -> parts.length > 1 && parts[0].equals("assets"))
                    .map(parts -> parts[1]).distinct().toList();
        }
        try (Stream<Path> dirs = Files.list(Path.of(assets.toURI()))) {
            return dirs.map(dir -> dir.getFileName().toString()).toList();
        }
    }

    public static class_2477 method_10517() {
        if (instance == null) {
            instance = new class_2477();
        }
        return instance;
    }

    /** The text of a key, or the key itself. */
    public String method_48307(String key) {
        return texts.getOrDefault(key, key);
    }
}
