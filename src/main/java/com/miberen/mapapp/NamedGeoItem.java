/*
 * Abstract base holding a mutable name and description, both null until set. The accessors are
 * final, so subclasses can't override them.
 */
package com.miberen.mapapp;

public abstract class  NamedGeoItem {

    private String name;
    private String description;

    public NamedGeoItem() {
    }

    public final String getName() {
        return this.name;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setDescription(String description) {
        this.description = description;
    }
}
