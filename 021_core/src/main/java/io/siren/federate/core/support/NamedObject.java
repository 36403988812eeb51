package io.siren.federate.core.support;

/**
 * An object with a name
 */
public abstract class NamedObject {

    private String name;

    /**
     * The name is fixed here; nothing changes it afterwards.
     */
    protected NamedObject(String name) {
        this.name = name;
    }

    /**
     * The name of this object
     */
    public String getName() {
        return name;
    }
}
