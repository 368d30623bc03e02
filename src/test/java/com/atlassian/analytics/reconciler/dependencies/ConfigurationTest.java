/*
 * Checks where Configuration takes its values: system properties override the bundled
 * configuration.properties, and a mandatory key missing from the file stops construction with an
 * IllegalStateException that names the key.
 */
package com.atlassian.analytics.reconciler.dependencies;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ConfigurationTest {

    @Test
    public void systemPropertyTakesPrecedenceOverTheFile() throws Exception {
        System.setProperty("fromOffsetHours", "7");
        // Upper-case TRUE is read as true, so the boolean parsing ignores case.
        System.setProperty("suppressDataDogReport", "TRUE");
        try {
            final Configuration configuration = new Configuration();
            assertEquals(7, configuration.fromOffsetHours);
            assertEquals(1, configuration.toOffsetHours);
            assertEquals(true, configuration.suppressDataDogReport);
            assertEquals("us-east-1", configuration.laasRegion);
        } finally {
            System.clearProperty("fromOffsetHours");
            System.clearProperty("suppressDataDogReport");
        }
        // Once the property is cleared, a new instance falls back to the file and gives false.
        assertFalse(new Configuration().suppressDataDogReport);
    }

    @Test
    public void missingMandatoryKeyFails() throws Exception {
        // Configuration loaded by a class loader whose configuration.properties lacks output.region
        final Path folder = Files.createTempDirectory("configuration");
        // The copy keeps every line except those starting with output.region.
        Files.write(folder.resolve("configuration.properties"),
                Files.readAllLines(Paths.get("target/classes/configuration.properties")).stream()
                        .filter(line -> !line.startsWith("output.region"))
                        .collect(Collectors.toList()));
        // With a null parent the loader sees only JDK classes and these two URLs. The temp folder
        // comes first, so its configuration.properties hides the one in target/classes, and
        // Configuration is loaded afresh instead of reused.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {folder.toUri().toURL(),
                Paths.get("target/classes").toUri().toURL()}, null)) {
            final Constructor<?> constructor =
                    loader.loadClass(Configuration.class.getName()).getDeclaredConstructor();
            // A class from another loader belongs to another runtime package, so package access
            // fails without setAccessible.
            constructor.setAccessible(true);
            constructor.newInstance();
            throw new AssertionError("a missing key must fail");
        } catch (InvocationTargetException e) {
            assertEquals(IllegalStateException.class, e.getCause().getClass());
            assertEquals("Missing configuration parameter output.region", e.getCause().getMessage());
        }
    }
}
