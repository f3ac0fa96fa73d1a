/*
 * Names the kinds of player; STREAM is the only constant.
 */
package com.mivorio.dev711926.app762197;

public enum PlayerType { STREAM }
