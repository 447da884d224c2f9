/*
 * Declares an empty final class with no fields or methods.
 */
package com.dorvero.urbanbiker.ui;

public final class UiConstants2
{
}
