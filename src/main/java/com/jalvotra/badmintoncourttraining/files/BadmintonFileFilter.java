/*
 * Rejects hidden entries and accepts every other entry that is not a regular file, plus regular
 * files whose name ends in .bct in any letter case.
 */
package com.jalvotra.badmintoncourttraining.files;

import java.io.File;
import java.io.FileFilter;

public class BadmintonFileFilter implements FileFilter {
    @Override
    public boolean accept(File pathname) {
        if (pathname.isHidden()) return false;
        if (!pathname.isFile()) return true;

        String name = pathname.getName().toLowerCase();
        return name.endsWith(".bct");
    }
}
