package com.philips.lighting.easyairble.communication.bluetooth.utils;

import java.util.LinkedHashSet;

/**
 * Collection similar to {@link LinkedHashSet} but re-adding an element that is already present moves it
 * to the end of the iteration order.
 */
public class KeepLatestLinkedHashSet<T> extends LinkedHashSet<T>
{
    @Override
    public boolean add(T object)
    {
        boolean contains = remove(object);
        super.add(object);
        return !contains;
    }
}
