package com.pelrolio;

/**
 * Integer-valued property whose boxed set() forwards to the primitive setInt(); set() is final, so
 * subclasses cannot override it.
 */
public abstract class IntProperty<T> extends Property<T, Integer> {
    public IntProperty(String name) {
        super(Integer.class, name);
    }

    public abstract void setInt(T object, int value);

    @Override
    public final void set(T object, Integer value) {
        setInt(object, value.intValue());
    }
}
