/*
 * Loads the packet-relaxing settings from config/connectionpacketfixer.json, caches them as one
 * shared Values object, and rewrites the file when it is missing, not a JSON object, or lacks a
 * top-level key. Each setting sits in its own small object holding a "desc:" text plus the value
 * under the setting's own key; toJson writes that shape and fromJson reads it back, falling back
 * to the default key by key. get loads lazily, reload replaces the cache, and a read or parse
 * failure ends in the built-in defaults.
 */
package none.alchemy.connectionpacketfixer.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import none.alchemy.connectionpacketfixer.ConnectionPacketFixer;

public final class FixerConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = Paths.get("config", "connectionpacketfixer.json");

    /**
     * Null until the first get or reload; volatile so a Values published under the lock is seen by
     * threads that read it without locking.
     */
    private static volatile Values current;

    private FixerConfig() {
    }

    /**
     * Double-checked lazy load: the common path is one volatile read with no lock, and the recheck
     * inside the lock means threads racing on the first call load the file once and all return the
     * same instance.
     */
    public static Values get() {
        Values cached = current;
        if (cached != null) {
            return cached;
        }

        synchronized (FixerConfig.class) {
            if (current == null) {
                current = load();
            }
            return current;
        }
    }

    /**
     * Replaces the cache unconditionally; callers holding the previous Values keep it, and later
     * get calls see the new one.
     */
    public static void reload() {
        synchronized (FixerConfig.class) {
            current = load();
        }
    }

    /**
     * Returns a Values rather than throwing on I/O or parse errors: it starts from defaults,
     * overlays what the file provides, and writes the file back only when it is missing, not a
     * JSON object, or incomplete.
     */
    private static Values load() {
        Values values = Values.defaults();
        boolean needsWrite = false;
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            if (Files.exists(CONFIG_PATH)) {
                try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
                    JsonElement parsed = JsonParser.parseReader(reader);
                    if (parsed != null && parsed.isJsonObject()) {
                        values = fromJson(parsed.getAsJsonObject());
                        // A partial file is rewritten with the values just read plus defaults for
                        // the gaps, e.g. a file holding only logintimeout 30 comes back with all
                        // nine entries and 30 kept; keys the code does not know are dropped in the
                        // rewrite.
                        needsWrite = !containsAllKeys(parsed.getAsJsonObject());
                    } else {
                        needsWrite = true;
                    }
                }
            } else {
                needsWrite = true;
            }

            if (needsWrite) {
                write(values);
            }
        } catch (Exception ex) {
            ConnectionPacketFixer.LOG.warn("Unable to load config {}, using defaults", CONFIG_PATH, ex);
            // Any error, including one thrown inside fromJson, discards the values read so far;
            // the default file is written only when none exists, so an existing unreadable file is
            // left as it is.
            values = Values.defaults();
            try {
                if (Files.notExists(CONFIG_PATH)) {
                    write(values);
                }
            } catch (IOException writeError) {
                ConnectionPacketFixer.LOG.warn("Unable to write default config {}", CONFIG_PATH, writeError);
            }
        }
        return values;
    }

    /**
     * Creates the directory again because the fallback path in load can call this after the first
     * createDirectories failed; the writer replaces any existing file contents.
     */
    private static void write(Values values) throws IOException {
        Files.createDirectories(CONFIG_PATH.getParent());
        try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
            GSON.toJson(toJson(values), writer);
        }
    }

    /**
     * Checks only that each top-level key exists, not its shape, so an entry present with the
     * wrong type triggers no rewrite and simply reads as its default.
     */
    private static boolean containsAllKeys(JsonObject root) {
        return root.has("disableLoginLimits")
                && root.has("disablePacketLimits")
                && root.has("disableChatVerificationDisconnect")
                && root.has("debugPrintMessages")
                && root.has("showFullResourceLocationException")
                && root.has("logintimeout")
                && root.has("disconnectTimeout")
                && root.has("packetHistoryMinutes")
                && root.has("malformedtraffic");
    }

    /**
     * Starts from defaults so any absent or malformed entry keeps its default; malformedtraffic is
     * the one entry shaped differently, holding enabled and proxywhitelist directly instead of a
     * value named after the entry.
     */
    private static Values fromJson(JsonObject root) {
        Values values = Values.defaults();
        values.disableLoginLimits = boolEntry(root, "disableLoginLimits", values.disableLoginLimits);
        values.disablePacketLimits = boolEntry(root, "disablePacketLimits", values.disablePacketLimits);
        values.disableChatVerificationDisconnect = boolEntry(root, "disableChatVerificationDisconnect", values.disableChatVerificationDisconnect);
        values.debugPrintMessages = boolEntry(root, "debugPrintMessages", values.debugPrintMessages);
        values.showFullResourceLocationException = boolEntry(root, "showFullResourceLocationException", values.showFullResourceLocationException);
        values.loginTimeoutSeconds = intEntry(root, "logintimeout", values.loginTimeoutSeconds);
        values.disconnectTimeoutSeconds = intEntry(root, "disconnectTimeout", values.disconnectTimeoutSeconds);
        values.packetHistoryMinutes = intEntry(root, "packetHistoryMinutes", values.packetHistoryMinutes);

        JsonObject malformed = object(root, "malformedtraffic");
        if (malformed != null) {
            values.enableMalformedTrafficDetection = boolValue(malformed, "enabled", values.enableMalformedTrafficDetection);
            JsonArray proxies = array(malformed, "proxywhitelist");
            if (proxies != null) {
                // Non-primitive items, JSON null included, are skipped; the LinkedHashSet keeps
                // file order and drops duplicates, and the result is wrapped read-only.
                Set<String> loaded = new LinkedHashSet<>();
                for (JsonElement proxy : proxies) {
                    if (proxy != null && proxy.isJsonPrimitive()) {
                        loaded.add(proxy.getAsString());
                    }
                }
                values.proxyWhitelist = Collections.unmodifiableSet(loaded);
            }
        }
        return values;
    }

    /**
     * Writes the same nested shape fromJson reads; the "desc:" strings are never read back.
     */
    private static JsonObject toJson(Values values) {
        JsonObject root = new JsonObject();
        root.add("disableLoginLimits", entry("Relax login payload limits", "disableLoginLimits", values.disableLoginLimits));
        root.add("disablePacketLimits", entry("Relax play packet compression, chunk, and NBT limits", "disablePacketLimits", values.disablePacketLimits));
        root.add("disableChatVerificationDisconnect", entry("Clientside: prevent signed chat verification failures from disconnecting the client", "disableChatVerificationDisconnect", values.disableChatVerificationDisconnect));
        root.add("debugPrintMessages", entry("Enable extra packet-fixer diagnostics", "debugPrintMessages", values.debugPrintMessages));
        root.add("logintimeout", entry("Login timeout in seconds", "logintimeout", values.loginTimeoutSeconds));
        root.add("disconnectTimeout", entry("In-game read and keepalive timeout in seconds", "disconnectTimeout", values.disconnectTimeoutSeconds));
        root.add("packetHistoryMinutes", entry("Reserved for packet-history compatibility", "packetHistoryMinutes", values.packetHistoryMinutes));
        root.add("showFullResourceLocationException", entry("Reserved for compatibility; no extra resource-location logging is implemented", "showFullResourceLocationException", values.showFullResourceLocationException));

        JsonObject malformed = new JsonObject();
        malformed.addProperty("desc:", "Pre-login malformed traffic detection");
        malformed.addProperty("enabled", values.enableMalformedTrafficDetection);
        JsonArray proxies = new JsonArray();
        for (String proxy : values.proxyWhitelist) {
            proxies.add(proxy);
        }
        malformed.add("proxywhitelist", proxies);
        root.add("malformedtraffic", malformed);
        return root;
    }

    private static JsonObject entry(String description, String key, boolean value) {
        JsonObject object = new JsonObject();
        object.addProperty("desc:", description);
        object.addProperty(key, value);
        return object;
    }

    private static JsonObject entry(String description, String key, int value) {
        JsonObject object = new JsonObject();
        object.addProperty("desc:", description);
        object.addProperty(key, value);
        return object;
    }

    /**
     * Reads the value nested under the same key inside the entry object, e.g.
     * {"disconnectTimeout": {"desc:": "...", "disconnectTimeout": 45}} yields 45, while a bare
     * {"disconnectTimeout": 45} is not an object and yields the fallback.
     */
    private static boolean boolEntry(JsonObject root, String key, boolean fallback) {
        JsonObject object = object(root, key);
        return object == null ? fallback : boolValue(object, key, fallback);
    }

    private static int intEntry(JsonObject root, String key, int fallback) {
        JsonObject object = object(root, key);
        return object == null ? fallback : intValue(object, key, fallback);
    }

    /**
     * Returns null for a missing key or a value of another JSON type, which callers treat as
     * absent.
     */
    private static JsonObject object(JsonObject root, String key) {
        JsonElement element = root.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static JsonArray array(JsonObject root, String key) {
        JsonElement element = root.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    /**
     * Accepts any primitive and leaves conversion to Gson; a conversion that throws lands in
     * load's catch, which then uses defaults for the whole file.
     */
    private static boolean boolValue(JsonObject root, String key, boolean fallback) {
        JsonElement element = root.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
    }

    private static int intValue(JsonObject root, String key, int fallback) {
        JsonElement element = root.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsInt() : fallback;
    }

    /**
     * Plain mutable holder; get hands the same instance to every caller, so a change to a field is
     * seen by all readers until the next reload.
     */
    public static final class Values {
        public boolean disableLoginLimits;
        public boolean disablePacketLimits;
        public boolean disableChatVerificationDisconnect;
        public boolean debugPrintMessages;
        public boolean showFullResourceLocationException;
        public int loginTimeoutSeconds;
        public int disconnectTimeoutSeconds;
        public int packetHistoryMinutes;
        public boolean enableMalformedTrafficDetection;
        public Set<String> proxyWhitelist;

        private static Values defaults() {
            Values values = new Values();
            values.disableLoginLimits = true;
            values.disablePacketLimits = true;
            values.disableChatVerificationDisconnect = true;
            values.debugPrintMessages = false;
            values.showFullResourceLocationException = false;
            values.loginTimeoutSeconds = 120;
            values.disconnectTimeoutSeconds = 60;
            values.packetHistoryMinutes = 5;
            values.enableMalformedTrafficDetection = true;
            values.proxyWhitelist = Collections.emptySet();
            return values;
        }

        /**
         * Clamps to at least one second, then multiplies by 20: the default 120 gives 2400, and 0
         * or a negative value gives 20.
         */
        public int safeLoginTimeoutTicks() {
            return Math.max(1, this.loginTimeoutSeconds) * 20;
        }

        /**
         * Clamped to at least 1; this feeds the read timeout installed on server channels.
         */
        public int safeDisconnectTimeoutSeconds() {
            return Math.max(1, this.disconnectTimeoutSeconds);
        }

        /**
         * Subtracts 17000 ms from the clamped timeout with a floor of 1000 ms: the default 60 s
         * gives 43000, while 10 s would give -7000 and is raised to 1000.
         */
        public long keepAlivePendingMillis() {
            return Math.max(1000L, safeDisconnectTimeoutSeconds() * 1000L - 17000L);
        }
    }
}
