// Stand-in for NeoForge's loader, as a Java agent: hands the [[mixins]] configs of every META-INF/neoforge.mods.toml
// to Mixin, applies them to net/minecraft/ classes as they load, and constructs the mod's @Mod(<modId>) classes.
package net.neoforged.fml.loading;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.neoforged.fml.common.Mod;

import org.objectweb.asm.ClassReader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.ISyntheticClassRegistry;

public final class StandInLoader {
    /**
     * A line regex, not a TOML parser: every modId or config line counts, whatever table holds it,
     * and only double-quoted values match.
     */
    private static final Pattern ENTRY = Pattern.compile("(?m)^\\s*(modId|config)\\s*=\\s*\"([^\"]+)\"");

    private StandInLoader() {
    }

    public static void premain(String arguments, Instrumentation instrumentation) throws Exception {
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        MixinBootstrap.init();
        Map<Path, List<String>> modIds = new LinkedHashMap<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
            List<String> ids = new ArrayList<>();
            Matcher matcher = ENTRY.matcher(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8));
            while (matcher.find()) {
                if (matcher.group(1).equals("modId")) {
                    ids.add(matcher.group(2));
                } else {
                    Mixins.addConfiguration(matcher.group(2));
                }
            }
            // Each mod is the folder two levels above its mods.toml, walked for class files;
            // NeoForge also loads mods from jars.
            modIds.put(Path.of(url.toURI()).getParent().getParent(), ids);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = StandInMixinService.transformerFactory.createTransformer();
        ISyntheticClassRegistry synthetics = transformer.getExtensions().getSyntheticClassRegistry();
        // Mixin makes classes of its own (a mixin's anonymous classes, for one); the loader defines them.
        instrumentation.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
                Map.of("java.lang", Set.of(StandInLoader.class.getModule())), Set.of(), Map.of());
        Method defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
        defineClass.setAccessible(true);
        Set<String> defined = ConcurrentHashMap.newKeySet();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                // Mixins reach only net/minecraft/ classes here, while NeoForge can also apply
                // them to mod classes.
                if (className == null || !className.startsWith("net/minecraft/") || synthetics.findSyntheticClass(className) != null) {
                    return null;
                }
                try {
                    String name = className.replace('/', '.');
                    byte[] result = transformer.transformClassBytes(name, name, bytes);
                    ClassReader reader = new ClassReader(result);
                    char[] buffer = new char[reader.getMaxStringLength()];
                    for (int item = 1; item < reader.getItemCount(); item++) {
                        int offset = reader.getItem(item);
                        String used = offset > 0 && reader.readByte(offset - 1) == 7 ? reader.readUTF8(offset, buffer) : null;
                        if (used != null && synthetics.findSyntheticClass(used) != null && defined.add(used)) {
                            byte[] synthetic = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), used.replace('/', '.'));
                            defineClass.invoke(loader, used.replace('/', '.'), synthetic, 0, synthetic.length);
                        }
                    }
                    return result;
                } catch (Throwable t) {
                    // The JVM drops a transformer's exception silently; show it.
                    t.printStackTrace();
                    return null;
                }
            }
        });
        // Each mod class is built with a no-argument constructor only; NeoForge can also pass it
        // the mod's event bus and container.
        for (Map.Entry<Path, List<String>> mod : modIds.entrySet()) {
            List<Path> classFiles;
            try (Stream<Path> files = Files.walk(mod.getKey())) {
                classFiles = files.filter(file -> file.toString().endsWith(".class")).toList();
            }
            for (Path file : classFiles) {
                if (new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("Lnet/neoforged/fml/common/Mod;")) {
                    String name = mod.getKey().relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                    Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()));
                    if (type.isAnnotationPresent(Mod.class) && mod.getValue().contains(type.getAnnotation(Mod.class).value())) {
                        type.getDeclaredConstructor().newInstance();
                    }
                }
            }
        }
    }
}
