package com.obviria.antispam.util;

/**
 * Edit-distance similarity between two strings, on the percent scale the similar-message threshold
 * uses.
 */
public final class LevenshteinUtil {

    private LevenshteinUtil() {
    }

    /**
     * Returns (1 - editDistance / length of the longer string) * 100. Example: "hello everyone" and
     * "hello everyone!" differ by one edit in 15 characters, which is 93%. Two empty strings are 100%
     * alike.
     */
    public static double similarity(String a, String b) {
        int longer = Math.max(a.length(), b.length());
        if (longer == 0) {
            return 100.0;
        }
        return (1.0 - (double) distance(a, b) / longer) * 100.0;
    }

    /**
     * The fewest single-character insertions, deletions and substitutions turning a into b, kept
     * in two rows of the usual table.
     */
    private static int distance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int substitution = previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                current[j] = Math.min(substitution, Math.min(previous[j], current[j - 1]) + 1);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[b.length()];
    }
}
