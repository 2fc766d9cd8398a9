package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.AbstractNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Interface implemented by classes which provides access to JRDT Payload objects
 */
public interface IPayloadView {

    /**
     * Symbols for WorkInstructions.
     *
     * @return a map where {@link XmlRdtJposType} instances serve as keys for WorkInstructions.
     */
    @NotNull
    Map<XmlRdtJposType, WorkInstruction> asWIs();

    /**
     * Symbols for WorkInstructions identified via their key holders
     *
     * @return a map where {@link XmlRdtJposType} instances serve as keys for the key holders of WorkInstructions
     */
    @NotNull
    BiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> asWIKeys();

    /**
     * Symbols for {@link IUnit IUnits}
     *
     * @return a map where {@link XmlRdtJposType} instances serve as keys for IUnits
     */
    @NotNull
    Map<XmlRdtJposType, IUnit> asUnits();

    /**
     * Symbols for {@link IUnit IUnits} identified via their natural keys
     *
     * @return a map where {@link XmlRdtJposType} instances serve as keys for the natural keys of IUnits
     */
    @NotNull
    ImmutableBiMap<XmlRdtJposType, AbstractNaturalKey<? extends IDomainObject>> asUnitKeys();

    // TODO may need to provide access to more data produced by Executors
}
