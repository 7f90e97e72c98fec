/*
 * Package-private enum whose toString returns the lowercase label, so CLASSIC prints "classic".
 */
package com.syratec.clients.versioning;

enum UiMode {
    RESPONSIVE("responsive"),
    CLASSIC("classic");

    private final String name;

    UiMode(String name) {
        this.name = name;
    }


    @Override
    public String toString() {
        return name;
    }
}
