package builtinthemes;

import rendertheme.RenderTheme;

/** The render themes built into the app. */
public enum MapThemes implements RenderTheme {
    DEFAULT, OSMARENDER, MOTORIDER, BIKER, INDIGO
}
