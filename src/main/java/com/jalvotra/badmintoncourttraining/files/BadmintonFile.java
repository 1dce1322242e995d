package com.jalvotra.badmintoncourttraining.files;

/**
 * An entry of the file list: folders come first, then names in alphabetical order.
 */
public class BadmintonFile implements Comparable<BadmintonFile> {
    private final String name;
    private final boolean folder;

    public BadmintonFile(String name, boolean folder) {
        this.name = name;
        this.folder = folder;
    }

    public String getName() {
        return name;
    }

    public boolean isFolder() {
        return folder;
    }

    @Override
    public int compareTo(BadmintonFile other) {
        if (folder != other.folder) return folder ? -1 : 1;
        return name.compareToIgnoreCase(other.name);
    }
}
