package com.welrabex.roulette;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A settings file of key=value lines. Every call reads the file afresh and set/remove write it at
 * once: the launcher, the layout editor and the game share these files. Lines that a call does
 * not change stay as they are.
 */
final class Ini {
    final File file;

    Ini(File file) { this.file = file; }

    private List<String> lines() {
        try {
            return new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new ArrayList<>(); // a missing file reads as all defaults
        }
    }

    private static boolean isKey(String line, String key) {
        int eq = line.indexOf('=');
        return eq > 0 && line.substring(0, eq).trim().equals(key);
    }

    String get(String key, String def) {
        for (String line : lines())
            if (isKey(line, key)) return line.substring(line.indexOf('=') + 1).trim();
        return def;
    }

    void set(String key, String value) {
        List<String> lines = lines();
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            if (isKey(lines.get(i), key)) {
                lines.set(i, key + "=" + value);
                found = true;
                break;
            }
        }
        if (!found) lines.add(key + "=" + value);
        write(lines);
    }

    void remove(String key) {
        List<String> lines = lines();
        if (lines.removeIf(l -> isKey(l, key))) write(lines);
    }

    private void write(List<String> lines) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // settings that cannot be saved keep their defaults
        }
    }
}
