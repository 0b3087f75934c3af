package com.lorsalix.myreader.util;

/**
 * The one order of chapter keys (and book names) used for sorting and binary search; null first.
 */
public class ChapterKeys {
    public static int compare(String a, String b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        return a.compareTo(b);
    }
}
