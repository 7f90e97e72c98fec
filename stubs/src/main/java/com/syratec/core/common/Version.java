// Stand-in for the platform's dotted version number.
package com.syratec.core.common;

public class Version implements Comparable<Version> {
    private final int[] parts;

    public Version(String version) {
        String[] texts = version.split("\\.");
        parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            parts[i] = Integer.parseInt(texts[i]);
        }
    }

    @Override
    public int compareTo(Version other) {
        if (other == null) {
            return 1;
        }
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int left = i < parts.length ? parts[i] : 0;
            int right = i < other.parts.length ? other.parts[i] : 0;
            if (left != right) {
                return Integer.compare(left, right);
            }
        }
        return 0;
    }
}
