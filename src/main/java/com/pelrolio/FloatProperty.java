/*
 * Float-valued Property whose final set unboxes into setFloat; a null value throws
 * NullPointerException when unboxed.
 */
package com.pelrolio;

public abstract class FloatProperty<T> extends Property<T, Float> {
    public FloatProperty(String name) {
        super(Float.class, name);
    }

    public abstract void setFloat(T object, float value);

    @Override
    public final void set(T object, Float value) {
        setFloat(object, value);
    }
}
