package com.mivorio.dev711926.app762197;

/**
 * A running info task the screens can stop. AsyncTask already provides this method, so the
 * tasks only need to declare the interface.
 */
public interface Loadable {
    /**
     * As in AsyncTask: false when the task could not be cancelled, e.g. because it had already
     * finished.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
