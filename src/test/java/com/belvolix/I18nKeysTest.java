/*
 * Checks that each getText key written as a string literal in the main sources has an entry in the
 * plug-in's properties file.
 */
package com.belvolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

public class I18nKeysTest {

    @Test
    public void everyGetTextKeyInTheCodeIsInThePropertiesFile() throws Exception {
        Properties properties = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/belvolix-crowd.properties")) {
            properties.load(in);
        }
        // Captures the literal's text up to its closing quote and allows whitespace after the
        // parenthesis. Keys passed as variables or built by concatenation are not checked.
        Pattern getText = Pattern.compile("getText\\(\\s*\"([^\"]*)\"");
        List<String> missing = new ArrayList<>();
        // The path is resolved against the working directory, so the test must run from a
        // directory whose parent holds src/main/java.
        try (Stream<Path> files = Files.walk(Paths.get("../src/main/java"))) {
            // The cast turns the stream into an Iterable so a plain loop can be used, and the
            // IOException from readAllBytes can then propagate, which a lambda would not allow.
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                Matcher m = getText.matcher(new String(Files.readAllBytes(file), "UTF-8"));
                while (m.find()) {
                    if (properties.getProperty(m.group(1)) == null) {
                        missing.add(m.group(1));
                    }
                }
            }
        }
        // Comparing with an empty list makes a failure show every missing key, once for each place
        // it occurs.
        assertEquals(new ArrayList<String>(), missing);
        assertTrue(properties.containsKey("secsignid.messages.error.synch.normal.user "));
    }
}
