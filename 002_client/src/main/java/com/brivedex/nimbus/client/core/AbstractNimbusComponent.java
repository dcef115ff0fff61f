package com.brivedex.nimbus.client.core;

/**
 * Abstract base class for all Nimbus components
 *
 */
public abstract class AbstractNimbusComponent {

    private String name;

    /**
     * The constructor is used by the NimbusFactory for the creation of all new
     * AbstractNimbusComponent objects
     *
     * @param name the name of the component
     */
    public AbstractNimbusComponent(String name) {
        // The null check runs only at construction; setName applies no check.
        if (name == null) {
            throw new IllegalArgumentException("Missing nimbus component name");
        }
        this.name = name;
    }

    /**
     * Subclasses build their addresses from this name.
     */
    public String getName() {
        return name;
    }

    /**
     * method getAddress returns the bus address of the Nimbus component.
     *
     * @return
     */
    public abstract String getAddress();

    /**
     * method setName sets the name of this component.
     *
     * @param name
     */
    protected void setName(String name) {
        this.name = name;
    }

}
