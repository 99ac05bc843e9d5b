/*
 * Has the single value STREAM, so that is the only preference it can hold.
 */
package com.mivorio.dev729177.app810913;

/** How the user prefers to play podcast tracks. */
public enum PlayerType {
	STREAM
}
