/*
 * Lets a Swing file chooser show folders, for navigation, together with native library files.
 */
package com.torranor.core.utils;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for token drivers: folders and PKCS#11 libraries.
 */
public class DriverFileFilter extends FileFilter {

    @Override
    public boolean accept(File file) {
        // Lower-casing with the root locale makes names such as LIB.DLL match as well.
        String name = file.getName().toLowerCase(Locale.ROOT);
        return file.isDirectory() || name.endsWith(".dll") || name.endsWith(".so") || name.endsWith(".dylib");
    }

    @Override
    public String getDescription() {
        return "PKCS#11 (*.dll, *.so, *.dylib)";
    }
}
