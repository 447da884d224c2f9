/*
 * Declares an empty final class with no members.
 */
package com.dorvero.urbanbiker.ui;

public final class UiConstants
{
}
