/*
 * Holds a single instance, created when the nested Holder class is first initialized.
 */
package com.mivorio.dev711926.app762197;

@SuppressWarnings("WeakerAccess")
public final class Singleton {
    private Singleton() { super(); }

    static final class Holder {
        public static final Singleton INSTANCE = new Singleton();
    }
}
