/*
 * Named accessor for a value of type V on an object of type T; get is abstract, and set throws
 * unless a subclass overrides it.
 */
package com.pelrolio;

public abstract class Property<T, V> {
    
    private final String name;
    private final Class<V> valueType;
    
    public Property(Class<V> type, String name) {
        this.name = name;
        this.valueType = type;
    }
    
    public String getName() {
        return name;
    }
    
    public abstract V get(T object);
    
    /**
     * Default makes every property read-only; writable subclasses override this.
     */
    public void set(T object, V value) {
        throw new UnsupportedOperationException("Property " + getName() + " is read-only");
    }
}
