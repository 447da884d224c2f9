/*
 * Holds the single DefaultFactory, created when this class first initializes.
 */
package app.factories;

final class DefaultFactoryHolder {
    static final DefaultFactory instance = new DefaultFactory();
}
