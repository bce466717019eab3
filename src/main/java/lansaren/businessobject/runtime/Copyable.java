/*
 * Declares copying this object's state to or from another object.
 */
package lansaren.businessobject.runtime;

public interface Copyable {
    public void     copyTo(Object o);
    public void     copyFrom(Object o);
}
