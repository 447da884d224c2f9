/* Stand-in for the Google Places SDK (not served): plain class, called members only. */
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode { OVERLAY, FULLSCREEN }
