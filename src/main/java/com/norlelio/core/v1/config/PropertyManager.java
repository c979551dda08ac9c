package com.norlelio.core.v1.config;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

/**
 * Writes properties files.
 */
public class PropertyManager {

    /**
     * Writes the map as a properties file (readable by Properties.load), one entry per line in
     * the map's order, replacing the file. Entries with a null value are left out.
     */
    public static void writeProperties(String path, Map<String,String> properties) throws IOException {
        // Replaces any existing file. The finally block closes it even when a write fails.
        OutputStream out = new FileOutputStream(path);
        try {
            // A comment line with the write time, as Properties.store writes first. ISO 8859-1 is
            // the encoding Properties.load reads.
            out.write(("#" + new Date().toString() + "\n").getBytes(StandardCharsets.ISO_8859_1));
            for (Map.Entry<String,String> entry : properties.entrySet()) {
                // Skipped because Properties cannot hold a null value; setProperty would throw.
                if (entry.getValue() != null) {
                    out.write(formatEntry(entry.getKey(), entry.getValue()));
                }
            }
        } finally {
            out.close();
        }
    }

    /**
     * Uses Properties.store for one entry, so keys and values are escaped exactly as Properties
     * expects, and drops the date comment line that store writes first.
     */
    private static byte[] formatEntry(String key, String value) throws IOException {
        Properties single = new Properties();
        single.setProperty(key, value);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        single.store(buffer, null);
        String text = new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1);
        StringBuilder result = new StringBuilder();
        // store may end lines with the platform separator, so both \r\n and \n are split on. The
        // output always uses \n.
        for (String line : text.split("\r?\n")) {
            // Drops store's date comment. store writes a key starting with # as \#, so no entry
            // line is lost here.
            if (!line.startsWith("#") && !line.isEmpty()) {
                result.append(line).append("\n");
            }
        }
        return result.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
