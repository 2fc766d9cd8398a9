package com.talbero.ecn4.esb.mule.persistence;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.jetbrains.annotations.NotNull;

/**
 * A set of utility methods around listing the content of a file store in which cached entries are stored and accessed.
 */
public final class PersistenceUtils {

    /**
     * File extension by which cached files are identified.
     */
    public static final String FILE_EXTENSION = ".msg";

    /**
     * Private constructor as method is convenience class.
     */
    private PersistenceUtils() {
    }

    /**
     * All files within the file store that match the given pattern.
     *
     * @param inFileStore the file store (directory) containing the cache entries or stream topics.
     * @param inWildcard  pattern that must match the name of the files collects.
     * @return a set of file handles that match the pattern.
     */
    @NotNull
    public static Collection<File> allMatchingFiles(@NotNull File inFileStore, @NotNull String inWildcard) {
        // With a null directory filter only files directly inside inFileStore are matched;
        // subdirectories are not searched.
        return FileUtils.listFiles(inFileStore, new WildcardFileFilter(inWildcard), null);
    }

    /**
     * All directories (queues) within the store that contain files or cache entries.
     *
     * @param inFileStore the file store containing the cache entries or stream topics.
     * @return a list of (directory) file references.
     */
    @NotNull
    public static Collection<File> allSubDirectories(@NotNull File inFileStore) {
        if (!inFileStore.isDirectory()) {
            throw new IllegalArgumentException(String.format(">%s< is not a directory", inFileStore));
        }
        // Only immediate subdirectories are returned; the search is not recursive.
        File[] files = inFileStore.listFiles(new FileFilter() {
            @Override
            public boolean accept(File inFile) {
                return inFile.isDirectory();
            }
        });
        return Arrays.asList(files);
    }

    /**
     * Synchronized on the class, so concurrent callers do not both attempt mkdirs for the same
     * path. An existing directory is a no-op, and a failed mkdirs raises IOException.
     */
    public static synchronized void createStoreDirectory(@NotNull File inDirecetory) throws IOException {
        if (!inDirecetory.exists()) {
            if (!inDirecetory.mkdirs()) {
                throw new IOException(String.format("Failed to create directory >%s<", inDirecetory.getAbsolutePath()));
            }
        }
    }
}
