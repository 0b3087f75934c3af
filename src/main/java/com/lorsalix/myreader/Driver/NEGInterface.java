package com.lorsalix.myreader.Driver;

/**
 * Chapter matching across book sources.
 */
public class NEGInterface {
    /**
     * The index of the chapter whose name is most like the given one (longest common subsequence
     * against the longer of the two names; an exact match wins at once), or -1 when nothing is
     * alike.
     */
    public static int FindSimlarestChapterIndex(String[] chapterNames, String chapterName) {
        if (chapterName == null || chapterName.isEmpty())
            return -1;
        int best = -1;
        double bestScore = 0;
        for (int i = 0; i < chapterNames.length; i++) {
            String c = chapterNames[i];
            if (c == null)
                continue;
            if (c.equals(chapterName))
                return i;
            double score = (double) lcs(c, chapterName) / Math.max(c.length(), chapterName.length());
            if (score > bestScore) {
                bestScore = score;
                best = i;
            }
        }
        return bestScore >= 0.5 ? best : -1;
    }

    private static int lcs(String a, String b) {
        int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++)
                cur[j] = a.charAt(i - 1) == b.charAt(j - 1) ? prev[j - 1] + 1 : Math.max(prev[j], cur[j - 1]);
            int[] t = prev; prev = cur; cur = t;
        }
        return prev[b.length()];
    }
}
