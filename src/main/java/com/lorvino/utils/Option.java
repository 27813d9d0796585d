/*
 * Option declares no members, so it holds no value or behavior.
 */
package com.lorvino.utils;

public class Option<T> {
}
