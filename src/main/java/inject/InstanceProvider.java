/*
 * Declares one lookup that returns an instance of a requested class.
 */
package inject;

public interface InstanceProvider {

    public <T> T getInstance(Class<T> cl);
}
