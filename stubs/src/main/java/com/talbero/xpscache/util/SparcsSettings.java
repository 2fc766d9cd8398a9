// Stand-in for the cache library's planning server settings file reader (not served by any registry).
package com.talbero.xpscache.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The planning server settings file (<code>sparcs settings.txt</code>): tab-separated text in sections. A line
 * starting with <code>#</code> opens a section: its first field is the section title, the others are the column
 * titles. The following lines whose first field is empty are rows of that section; their fields are taken by the
 * column titles (fields without a title are ignored). Lines of asterisks separate sections. Only the sections of
 * {@link SparcsSettingSectionKey} are kept.
 */
public final class SparcsSettings {

    @NotNull
    private final Map<SparcsSettingSectionKey, List<SparcsSetting>> _sections;

    private SparcsSettings(@NotNull Map<SparcsSettingSectionKey, List<SparcsSetting>> inSections) {
        _sections = inSections;
    }

    /**
     * @throws UncheckedIOException if the file cannot be read.
     */
    @NotNull
    public static SparcsSettings createFromFile(@NotNull File inFile) {
        try (InputStream in = new FileInputStream(inFile)) {
            return createFromStream(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read settings file " + inFile, e);
        }
    }

    /**
     * Reads the settings (ISO-8859-1 text); the stream is read to its end and not closed.
     * @throws UncheckedIOException if the stream cannot be read.
     */
    @NotNull
    public static SparcsSettings createFromStream(@NotNull InputStream inStream) {
        final Map<SparcsSettingSectionKey, List<SparcsSetting>> sections =
                new EnumMap<SparcsSettingSectionKey, List<SparcsSetting>>(SparcsSettingSectionKey.class);
        final BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, StandardCharsets.ISO_8859_1));
        SparcsSettingSectionKey section = null;
        String[] header = null;
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#")) {
                    header = line.split("\t", -1);
                    section = SparcsSettingSectionKey.fromTitle(header[0].substring(1));
                    if (section != null && !sections.containsKey(section)) {
                        sections.put(section, new ArrayList<SparcsSetting>());
                    }
                } else if (line.startsWith("*")) {
                    section = null;
                } else if (section != null && line.startsWith("\t")) {
                    final SparcsSetting setting = createSetting(section, header, line.split("\t", -1));
                    if (setting != null) {
                        sections.get(section).add(setting);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read settings", e);
        }
        return new SparcsSettings(sections);
    }

    @Nullable
    private static SparcsSetting createSetting(@NotNull SparcsSettingSectionKey inSection, @NotNull String[] inHeader,
                                               @NotNull String[] inFields) {
        final Map<String, String> values = new LinkedHashMap<String, String>();
        boolean hasValue = false;
        for (int i = 1; i < inHeader.length && i < inFields.length; i++) {
            final String title = inHeader[i].trim();
            if (title.isEmpty()) {
                continue;
            }
            values.put(title, inFields[i]);
            hasValue |= !inFields[i].trim().isEmpty();
        }
        return hasValue ? new SparcsSetting(inSection, values) : null;
    }

    /**
     * @return the rows of a section (empty if the file has no such section).
     */
    @NotNull
    public List<SparcsSetting> getSettings(@NotNull SparcsSettingSectionKey inSection) {
        final List<SparcsSetting> settings = _sections.get(inSection);
        return settings == null ? Collections.<SparcsSetting>emptyList() : Collections.unmodifiableList(settings);
    }

    /**
     * @return the number of known sections found.
     */
    public int getSectionCount() {
        return _sections.size();
    }
}
