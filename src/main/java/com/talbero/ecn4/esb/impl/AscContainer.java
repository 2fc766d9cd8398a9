/*
 * Holds the size, weight, height and door direction of a container handled by an ASC, keyed by the
 * container's natural key. Only the key is fixed at construction. The other fields stay 0, 0.0 or
 * null until their setters are called, and can be changed at any time afterwards.
 */
package com.talbero.ecn4.esb.impl;

import com.talbero.ecn4.model.impl.ContainerNaturalKey;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AscContainer {

    private int _size;
    private int _weight;
    private float _height;
    @Nullable private String _doorDirection;
    /**
     * The only final field; it is the container's identity while every attribute stays mutable.
     */
    @NotNull private final ContainerNaturalKey _containerId;

    public AscContainer(@NotNull ContainerNaturalKey inContainerId) {
        _containerId = inContainerId;
    }

    @NotNull
    public ContainerNaturalKey getContainerId() {
        return _containerId;
    }

    public int getSize() {
        return _size;
    }

    public void setSize(int inSize) {
        _size = inSize;
    }

    public int getWeight() {
        return _weight;
    }

    public void setWeight(int inWeight) {
        _weight = inWeight;
    }

    public float getHeight() {
        return _height;
    }

    public void setHeight(float inHeight) {
        _height = inHeight;
    }

    @Nullable
    public String getDoorDirection() {
        return _doorDirection;
    }

    public void setDoorDirection(@Nullable String inDoorDirection) {
        _doorDirection = inDoorDirection;
    }

    @SuppressWarnings({"TypeMayBeWeakened"})
    public String toString() {
        final ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("size", _size);
        builder.append("weight", _weight);
        builder.append("height", _height);
        builder.append("door direction", _doorDirection);
        return builder.toString();
    }

}
