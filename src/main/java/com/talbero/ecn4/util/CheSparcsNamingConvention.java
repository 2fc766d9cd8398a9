/*
 * Maps SPARCS attribute codes to getters of a Che, so callers can read a Che's fields by code. The
 * private constructor registers one converter per code through addMapping after passing "Che" to
 * the base class. Every converter here is read-only: getValue returns the getter's result
 * unchanged and possibly null, while setValue ignores its input and throws
 * UnsupportedOperationException. The single instance is built eagerly into INSTANCE and handed out
 * by getInstance, so all codes are registered before any caller can use it.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.impl.Che;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements the SPARCS naming convention on domain object <code>Che</code>.
 *
 * @see com.talbero.ecn4.model.impl.Che
 */
public final class CheSparcsNamingConvention extends AbstractSparcsNamingConvention<Che> {
    private CheSparcsNamingConvention() {
        // The domain name goes to the base class; the setValue messages below repeat "Che" by
        // hand, so renaming means editing every message.
        super("Che");

        // DBSQ exposes the Che's object version; its setValue message, unlike the others, names
        // neither the attribute nor Che.
        addMapping("DBSQ", new ISparcsNamingConvention.IConverter<Che>() {
            @Override
            public @Nullable Object getValue(@NotNull final Che inDomainObject) {
                // The @NotNull argument is not checked here; a null Che fails with a
                // NullPointerException at the getter call.
                return inDomainObject.getObjectVersion();
            }

            @Override
            public void setValue(@NotNull final Che inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for DBSQ");
            }
        });

        // POOL reads the Che's pool and returns it as the getter's own type, not converted to a
        // String.
        addMapping("POOL", new ISparcsNamingConvention.IConverter<Che>() {
            @Override
            public @Nullable Object getValue(@NotNull final Che inDomainObject) {
                return inDomainObject.getPool();
            }

            @Override
            public void setValue(@NotNull final Che inDomainObject, @Nullable final String inValue) {
                // Each setValue in this class throws regardless of inValue, so this convention can
                // only be used to read Che attributes, never to update them.
                throw new UnsupportedOperationException("setValue not supported for attribute POOL of Che");
            }
        });

        // CVES reads the Che's vessel code.
        addMapping("CVES", new ISparcsNamingConvention.IConverter<Che>() {
            @Override
            public @Nullable Object getValue(@NotNull final Che inDomainObject) {
                return inDomainObject.getVesselCode();
            }

            @Override
            public void setValue(@NotNull final Che inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute CVES of Che");
            }
        });

        // DFCN and COMI read two distinct communicator fields; swapping their getters would
        // silently exchange the values callers get back.
        addMapping("DFCN", new ISparcsNamingConvention.IConverter<Che>() {
            @Override // Default Ec Communicator
            public @Nullable Object getValue(@NotNull final Che inDomainObject) {
                return inDomainObject.getDefaultEcCommunicator();
            }

            @Override
            public void setValue(@NotNull final Che inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute DFCN of Che");
            }
        });

        addMapping("COMI", new ISparcsNamingConvention.IConverter<Che>() {
            @Override // Current Ec Communicator
            public @Nullable Object getValue(@NotNull final Che inDomainObject) {
                return inDomainObject.getCurrentEcCommunicator();
            }

            @Override
            public void setValue(@NotNull final Che inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute COMI of Che");
            }
        });

        // MXWT, MXHT and MTEU read the Che's maximum weight, maximum height and maximum TEU, each
        // returned as the getter produces it.
        addMapping("MXWT", new ISparcsNamingConvention.IConverter<Che>() {
            @Override
            public @Nullable Object getValue(@NotNull final Che inDomainObject) {
                return inDomainObject.getMaximumWeight();
            }

            @Override
            public void setValue(@NotNull final Che inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute MXWT of Che");
            }
        });

        // LNAM reads the full name while CHID reads the short name; they are separate codes, not
        // aliases of one field.
        addMapping("LNAM", new ISparcsNamingConvention.IConverter<Che>() {
            @Override
            public @Nullable Object getValue(@NotNull final Che inDomainObject) {
                return inDomainObject.getFullName();
            }

            @Override
            public void setValue(@NotNull final Che inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute LNAM of Che");
            }
        });

        addMapping("CHID", new ISparcsNamingConvention.IConverter<Che>() {
            @Override // shortName
            public @Nullable Object getValue(@NotNull final Che inDomainObject) {
                return inDomainObject.getShortName();
            }

            @Override
            public void setValue(@NotNull final Che inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute CHID of Che");
            }
        });

        // CTPE reads the Che kind and OPMD the operating mode, both passed through without
        // conversion to text.
        addMapping("CTPE", new ISparcsNamingConvention.IConverter<Che>() {
            @Override
            public @Nullable Object getValue(@NotNull final Che inDomainObject) {
                return inDomainObject.getCheKind();
            }

            @Override
            public void setValue(@NotNull final Che inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute CTPE of Che");
            }
        });

        addMapping("OPMD", new ISparcsNamingConvention.IConverter<Che>() {
            @Override
            public @Nullable Object getValue(@NotNull final Che inDomainObject) {
                return inDomainObject.getCheOperatingMode();
            }

            @Override
            public void setValue(@NotNull final Che inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute OPMD of Che");
            }
        });

        addMapping("MXHT", new ISparcsNamingConvention.IConverter<Che>() {
            @Override
            public @Nullable Object getValue(@NotNull final Che inDomainObject) {
                return inDomainObject.getMaximumHeight();
            }

            @Override
            public void setValue(@NotNull final Che inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute MXHT of Che");
            }
        });

        addMapping("MTEU", new ISparcsNamingConvention.IConverter<Che>() {
            @Override
            public @Nullable Object getValue(@NotNull final Che inDomainObject) {
                return inDomainObject.getMaximumTeu();
            }

            @Override
            public void setValue(@NotNull final Che inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute MTEU of Che");
            }
        });

        // SCAL reads the scale-on setting and SNDW whether PDS weight is sent; a null from either
        // getter is returned as is, with no default applied.
        addMapping("SCAL", new ISparcsNamingConvention.IConverter<Che>() {
            @Override
            public @Nullable Object getValue(@NotNull final Che inDomainObject) {
                return inDomainObject.getScaleOn();
            }

            @Override
            public void setValue(@NotNull final Che inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute SCAL of Che");
            }
        });

        addMapping("SNDW", new ISparcsNamingConvention.IConverter<Che>() {
            @Override
            public @Nullable Object getValue(@NotNull final Che inDomainObject) {
                return inDomainObject.getSendsPdsWeight();
            }

            @Override
            public void setValue(@NotNull final Che inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute SNDW of Che");
            }
        });

        // DFWT reads the allowed weight difference for twins.
        addMapping("DFWT", new ISparcsNamingConvention.IConverter<Che>() {
            @Override
            public @Nullable Object getValue(@NotNull final Che inDomainObject) {
                return inDomainObject.getTwinDiffWgtAllowance();
            }

            @Override
            public void setValue(@NotNull final Che inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute DFWT of Che");
            }
        });

        // SWTU reads the scale weight unit.
        addMapping("SWTU", new ISparcsNamingConvention.IConverter<Che>() {
            @Override
            public @Nullable Object getValue(@NotNull final Che inDomainObject) {
                return inDomainObject.getScaleWeightUnit();
            }

            @Override
            public void setValue(@NotNull final Che inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute SWTU of Che");
            }
        });

        // TAWL reads the maximum tandem weight; QUWL further down reads the matching quad limit.
        addMapping("TAWL", new ISparcsNamingConvention.IConverter<Che>() {
            @Override
            public @Nullable Object getValue(@NotNull final Che inDomainObject) {
                return inDomainObject.getMaxTandemWeight();
            }

            @Override
            public void setValue(@NotNull final Che inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute TAWL of Che");
            }
        });

        // PRRA reads the proximity radius.
        addMapping("PRRA", new ISparcsNamingConvention.IConverter<Che>() {
            @Override
            public @Nullable Object getValue(@NotNull final Che inDomainObject) {
                return inDomainObject.getProximityRadius();
            }

            @Override
            public void setValue(@NotNull final Che inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute PRRA of Che");
            }
        });

        // QUCP reads whether the Che is quad-lift capable, a separate code from QUWL, which holds
        // the quad weight limit.
        addMapping("QUCP", new ISparcsNamingConvention.IConverter<Che>() {
            @Override
            public @Nullable Object getValue(@NotNull final Che inDomainObject) {
                return inDomainObject.getQuadLiftCapable();
            }

            @Override
            public void setValue(@NotNull final Che inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute QUCP of Che");
            }
        });

        addMapping("QUWL", new ISparcsNamingConvention.IConverter<Che>() {
            @Override
            public @Nullable Object getValue(@NotNull final Che inDomainObject) {
                return inDomainObject.getMaxQuadWeight();
            }

            @Override
            public void setValue(@NotNull final Che inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute QUWL of Che");
            }
        });

        // AGVM reads the lift capacity; a code is tied to its getter only by the string passed to
        // addMapping, so the converter defines what the code returns.
        addMapping("AGVM", new ISparcsNamingConvention.IConverter<Che>() {
            @Override
            public @Nullable Object getValue(@NotNull final Che inDomainObject) {
                return inDomainObject.getLiftCapacity();
            }

            @Override
            public void setValue(@NotNull final Che inDomainObject, @Nullable final String inValue) {
                throw new UnsupportedOperationException("setValue not supported for attribute AGVM of Che");
            }
        });
    }

    /**
     * Returns the shared instance; no converters are created per call.
     */
    public static CheSparcsNamingConvention getInstance() {
        return INSTANCE;
    }

    /**
     * Created once during class initialization, so all addMapping calls in the constructor have
     * run before getInstance can return it.
     */
    private static final CheSparcsNamingConvention INSTANCE = new CheSparcsNamingConvention();
}
