package com.talbero.ecn4.rest.beans;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB finds this registry when it builds a context for the package. Each method returns a fresh
 * default instance with every field null and lists made lazily.
 */
@XmlRegistry
public class ObjectFactory {
    

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.talbero.ecn4.rest.beans
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ServiceMessage }
     *
     */
    public ServiceMessage createServiceMessage() {
        // Every factory method only calls the no-arg constructor and sets no defaults.
        return new ServiceMessage();
    }

    /**
     * Create an instance of {@link Units }
     *
     */
    public Units createUnits() {
        return new Units();
    }

    /**
     * Create an instance of {@link SpatialPointType }
     *
     */
    public SpatialPointType createSpatialPointType() {
        return new SpatialPointType();
    }

    /**
     * Create an instance of {@link UnitType }
     *
     */
    public UnitType createUnitType() {
        return new UnitType();
    }

    /**
     * Create an instance of {@link Bins }
     *
     */
    public Bins createBins() {
        return new Bins();
    }

    /**
     * Create an instance of {@link ModelType }
     *
     */
    public ModelType createModelType() {
        return new ModelType();
    }

    /**
     * Create an instance of {@link YardPointType }
     *
     */
    public YardPointType createYardPointType() {
        return new YardPointType();
    }

    /**
     * Create an instance of {@link CartesianPointType }
     *
     */
    public CartesianPointType createCartesianPointType() {
        return new CartesianPointType();
    }

    /**
     * Create an instance of {@link BlockType }
     *
     */
    public BlockType createBlockType() {
        return new BlockType();
    }

    /**
     * Create an instance of {@link SectionType }
     *
     */
    public SectionType createSectionType() {
        return new SectionType();
    }

    /**
     * Create an instance of {@link StackType }
     *
     */
    public StackType createStackType() {
        return new StackType();
    }

}
