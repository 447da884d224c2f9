package app.collect;

/**
 * Maps a value to another, e.g. a unit conversion applied to copies of stored samples.
 */
public interface Transformer
{
    double apply(double value);
}
