/*
 * A builder type that adds nothing beyond the base dialog builder contract.
 */
package com.dorvero.urbanbiker.ui;

public interface PlainDialogBuilder extends AppDialogBuilder
{

}
