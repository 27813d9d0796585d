/*
 * Thunk is a single-method callback for an action with no arguments or result.
 */
package com.lorvino.utils;

public interface Thunk {
	public void action();
}
