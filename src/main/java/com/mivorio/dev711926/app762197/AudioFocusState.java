/*
 * Whether AudioService currently holds audio focus, as requestFocus and abandonFocus track it.
 */
package com.mivorio.dev711926.app762197;

public enum AudioFocusState { FOCUSED, UNFOCUSED }
