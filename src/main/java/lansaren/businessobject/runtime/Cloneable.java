/*
 * Declares a clone method that returns a new Object.
 */
package lansaren.businessobject.runtime;

public interface Cloneable {
    public Object               clone();
}
