package com.lorsalix.myreader.Driver;

import java.io.File;

/**
 * The file chooser handed from the screen that opens ActExplorer to the explorer: the explorer
 * passes the picked file to fileFilter, which takes it or refuses it.
 */
public class FileDriver {
    public interface FileFilter2 {
        boolean accept(File file);
    }

    public static FileFilter2 fileFilter;
}
