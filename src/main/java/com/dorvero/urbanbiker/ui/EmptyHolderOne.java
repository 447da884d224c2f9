/*
 * Final class without fields or methods; it carries nothing.
 */
package com.dorvero.urbanbiker.ui;

public final class EmptyHolderOne
{
}
