package rendertheme;

/** The style that offline vector map files are drawn in: a built-in theme or an XML theme file. */
public interface RenderTheme {
}
