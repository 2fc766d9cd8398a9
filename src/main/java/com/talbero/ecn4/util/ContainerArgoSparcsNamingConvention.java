/*
 * Exposes read-only Container values under four-letter attribute codes through one shared instance
 * that is built during class initialization. The private constructor registers 25 converters with
 * addMapping and passes "Container" to the base class. Each converter's getValue returns a
 * getter's result as an untyped Object, with no conversion, and each setValue throws
 * UnsupportedOperationException, so values can be read through this mapping but never written.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.impl.Container;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps SPARCS attribute names to read-only Container values.
 */
public final class ContainerArgoSparcsNamingConvention extends AbstractSparcsNamingConvention<Container>
{

    /**
     * Private so that INSTANCE stays the only object; the constructor therefore runs once, and its
     * 25 anonymous converter objects are created once and shared by all callers.
     */
    private ContainerArgoSparcsNamingConvention()
    {
        super("Container");

        // Each converter keeps no state and touches only the Container passed to it, so one
        // converter can serve any number of Containers.
        addMapping("DBSQ", new ISparcsNamingConvention.IConverter<Container>() {
            @Nullable
            @Override
            public Object getValue(@NotNull final Container inDomainObject) {
                // Returns the getter's result as it is, including null, with no formatting or type
                // conversion.
                return inDomainObject.getObjectVersion();
            }

            @Override
            public void setValue(@NotNull final Container inDomainObject, @Nullable final String inValue) {
                // This message omits "of Container", which every other code's message includes, so
                // a log search on that phrase does not find DBSQ.
                throw new UnsupportedOperationException("setValue not supported for DBSQ");
            }
        });

        addMapping("QWGT", new ISparcsNamingConvention.IConverter<Container>() {
            @Nullable
            @Override
            public Object getValue(@NotNull final Container inDomainObject) {
                // Weight is read through getWeight; the separate TRWT code reads getTareWeight, so
                // the two codes give different values.
                return inDomainObject.getWeight();
            }

            @Override
            public void setValue(@NotNull final Container inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute QWGT of Container");
            }
        });

        // CTGY and STAT read getQCategory and getQStatus, the only two Q-prefixed getters in this
        // mapping.
        addMapping("CTGY", new ISparcsNamingConvention.IConverter<Container>() {
            @Nullable
            @Override
            public Object getValue(@NotNull final Container inDomainObject) {
                return inDomainObject.getQCategory();
            }

            @Override
            public void setValue(@NotNull final Container inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute CTGY of Container");
            }
        });

        addMapping("STAT", new ISparcsNamingConvention.IConverter<Container>() {
            @Nullable
            @Override
            public Object getValue(@NotNull final Container inDomainObject) {
                return inDomainObject.getQStatus();
            }

            @Override
            public void setValue(@NotNull final Container inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute STAT of Container");
            }
        });

        // EQID, EQTP and EQFR each read their own getter (getEquipmentId, getEquipmentType,
        // getEquipmentFeature); no code reads the same getter as another code.
        addMapping("EQID", new ISparcsNamingConvention.IConverter<Container>() {
            @Nullable
            @Override
            public Object getValue(@NotNull final Container inDomainObject) {
                return inDomainObject.getEquipmentId();
            }

            @Override
            public void setValue(@NotNull final Container inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute EQID of Container");
            }
        });

        addMapping("BKNG", new ISparcsNamingConvention.IConverter<Container>() {
            @Nullable
            @Override
            public Object getValue(@NotNull final Container inDomainObject) {
                return inDomainObject.getBookingNumber();
            }

            @Override
            public void setValue(@NotNull final Container inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute BKNG of Container");
            }
        });

        addMapping("SRVC", new ISparcsNamingConvention.IConverter<Container>() {
            @Nullable
            @Override
            public Object getValue(@NotNull final Container inDomainObject) {
                return inDomainObject.getService();
            }

            @Override
            public void setValue(@NotNull final Container inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute SRVC of Container");
            }
        });

        addMapping("EQTP", new ISparcsNamingConvention.IConverter<Container>() {
            @Nullable
            @Override
            public Object getValue(@NotNull final Container inDomainObject) {
                return inDomainObject.getEquipmentType();
            }

            @Override
            public void setValue(@NotNull final Container inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute EQTP of Container");
            }
        });

        // XPOL and DDLO read getLoadPort and getDischargePort; PPRT further down reads a third
        // getter, getProjDischPort.
        addMapping("XPOL", new ISparcsNamingConvention.IConverter<Container>() {
            @Nullable
            @Override
            public Object getValue(@NotNull final Container inDomainObject) {
                return inDomainObject.getLoadPort();
            }

            @Override
            public void setValue(@NotNull final Container inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute XPOL of Container");
            }
        });

        addMapping("DDLO", new ISparcsNamingConvention.IConverter<Container>() {
            @Nullable
            @Override
            public Object getValue(@NotNull final Container inDomainObject) {
                return inDomainObject.getDischargePort();
            }

            @Override
            public void setValue(@NotNull final Container inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute DDLO of Container");
            }
        });

        addMapping("EQFR", new ISparcsNamingConvention.IConverter<Container>() {
            @Nullable
            @Override
            public Object getValue(@NotNull final Container inDomainObject) {
                return inDomainObject.getEquipmentFeature();
            }

            @Override
            public void setValue(@NotNull final Container inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute EQFR of Container");
            }
        });

        addMapping("LOPR", new ISparcsNamingConvention.IConverter<Container>() {
            @Nullable
            @Override
            public Object getValue(@NotNull final Container inDomainObject) {
                return inDomainObject.getLineOperator();
            }

            @Override
            public void setValue(@NotNull final Container inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute LOPR of Container");
            }
        });

        addMapping("TRWT", new ISparcsNamingConvention.IConverter<Container>() {
            @Nullable
            @Override
            public Object getValue(@NotNull final Container inDomainObject) {
                return inDomainObject.getTareWeight();
            }

            @Override
            public void setValue(@NotNull final Container inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute TRWT of Container");
            }
        });

        // TRKL and TRKC read the truck license and the truck company through separate getters.
        addMapping("TRKL", new ISparcsNamingConvention.IConverter<Container>() {
            @Nullable
            @Override
            public Object getValue(@NotNull final Container inDomainObject) {
                return inDomainObject.getTruckLicense();
            }

            @Override
            public void setValue(@NotNull final Container inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute TRKL of Container");
            }
        });

        addMapping("TRKC", new ISparcsNamingConvention.IConverter<Container>() {
            @Nullable
            @Override
            public Object getValue(@NotNull final Container inDomainObject) {
                return inDomainObject.getTruckCompany();
            }

            @Override
            public void setValue(@NotNull final Container inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute TRKC of Container");
            }
        });

        addMapping("BKRL", new ISparcsNamingConvention.IConverter<Container>() {
            @Nullable
            @Override
            public Object getValue(@NotNull final Container inDomainObject) {
                return inDomainObject.getBookingRelease();
            }

            @Override
            public void setValue(@NotNull final Container inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute BKRL of Container");
            }
        });

        // CZTP and CZLO read getChassisType and getChassisLineOp.
        addMapping("CZTP", new ISparcsNamingConvention.IConverter<Container>() {
            @Nullable
            @Override
            public Object getValue(@NotNull final Container inDomainObject) {
                return inDomainObject.getChassisType();
            }

            @Override
            public void setValue(@NotNull final Container inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute CZTP of Container");
            }
        });

        addMapping("CZLO", new ISparcsNamingConvention.IConverter<Container>() {
            @Nullable
            @Override
            public Object getValue(@NotNull final Container inDomainObject) {
                return inDomainObject.getChassisLineOp();
            }

            @Override
            public void setValue(@NotNull final Container inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute CZLO of Container");
            }
        });

        // The codes starting with N4 each read a matching getN4 getter: SF the stow factor, TF the
        // stacking factor, NF the section factor, TZ the optimal rail TZ slot and SG the
        // segregation factor.
        addMapping("N4SF", new ISparcsNamingConvention.IConverter<Container>() {
            @Nullable
            @Override
            public Object getValue(@NotNull final Container inDomainObject) {
                return inDomainObject.getN4StowFactor();
            }

            @Override
            public void setValue(@NotNull final Container inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute N4SF of Container");
            }
        });

        addMapping("RSFC", new ISparcsNamingConvention.IConverter<Container>() {
            @Nullable
            @Override
            public Object getValue(@NotNull final Container inDomainObject) {
                return inDomainObject.getReservedForCheId();
            }

            @Override
            public void setValue(@NotNull final Container inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute RSFC of Container");
            }
        });

        addMapping("N4TF", new ISparcsNamingConvention.IConverter<Container>() {
            @Nullable
            @Override
            public Object getValue(@NotNull final Container inDomainObject) {
                return inDomainObject.getN4StackingFactor();
            }

            @Override
            public void setValue(@NotNull final Container inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute N4TF of Container");
            }
        });

        addMapping("N4NF", new ISparcsNamingConvention.IConverter<Container>() {
            @Nullable
            @Override
            public Object getValue(@NotNull final Container inDomainObject) {
                return inDomainObject.getN4SectionFactor();
            }

            @Override
            public void setValue(@NotNull final Container inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute N4NF of Container");
            }
        });

        addMapping("N4TZ", new ISparcsNamingConvention.IConverter<Container>() {
            @Nullable
            @Override
            public Object getValue(@NotNull final Container inDomainObject) {
                return inDomainObject.getN4OptimalRailTZSlot();
            }

            @Override
            public void setValue(@NotNull final Container inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute N4TZ of Container");
            }
        });

        addMapping("PPRT", new ISparcsNamingConvention.IConverter<Container>() {
            @Nullable
            @Override
            public Object getValue(@NotNull final Container inDomainObject) {
                return inDomainObject.getProjDischPort();
            }

            @Override
            public void setValue(@NotNull final Container inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute PPRT of Container");
            }
        });

        // Last mapping. A new code needs another addMapping call in this constructor, with a
        // getter-backed getValue and a throwing setValue, to keep the mapping read-only.
        addMapping("N4SG", new ISparcsNamingConvention.IConverter<Container>() {
            @Nullable
            @Override
            public Object getValue(@NotNull final Container inDomainObject) {
                return inDomainObject.getN4SegregationFactor();
            }

            @Override
            public void setValue(@NotNull final Container inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute N4SG of Container");
            }
        });

    }

    /**
     * Every call returns the same object.
     */
    public static ContainerArgoSparcsNamingConvention getInstance() {
        return INSTANCE;
    }

    /**
     * Built during class initialization. If the constructor throws, the first use of the class
     * fails with ExceptionInInitializerError.
     */
    private static final ContainerArgoSparcsNamingConvention INSTANCE =  new ContainerArgoSparcsNamingConvention();
}
