/*
 * Converts any bean into a map of its property names to values using Mule's BeanUtils.describe.
 * The result is wrapped in a case-insensitive map, so callers can look properties up in any letter
 * case.
 */
package com.talbero.ecn4.esb.dbintf.transformers;

import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.log4j.Logger;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;
import org.mule.transformer.types.DataTypeFactory;
import org.mule.util.BeanUtils;

public class ObjectFieldsToMap extends AbstractTransformer {

    /**
     * Declaring Object as the accepted source and Map as the return type lets Mule match this
     * transformer to any payload where a Map is required.
     */
    public ObjectFieldsToMap() {
        super();
        registerSourceType(DataTypeFactory.OBJECT);
        setReturnDataType(DataTypeFactory.create(Map.class));
    }

    @Override
    protected Object doTransform(Object inSrc, String inEncoding) throws TransformerException {
        return new CaseInsensitiveMap(BeanUtils.describe(inSrc));
    }

    @SuppressWarnings("unused")
    private static final Logger LOGGER = Logger.getLogger(ObjectFieldsToMap.class);
}
