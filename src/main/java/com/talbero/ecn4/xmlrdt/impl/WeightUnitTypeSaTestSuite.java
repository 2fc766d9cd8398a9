/*
 * Checks that WeightUnitType.T amounts convert to the expected kilogram values through JScience: 1
 * T must give 1000 kg, and 1.8 is rounded to 2 first, so it must give 2000 kg.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.model.impl.WeightUnitType;

import javax.measure.quantity.Quantity;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jscience.physics.amount.Amount;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt2")
public class WeightUnitTypeSaTestSuite extends TestCase {

    public WeightUnitTypeSaTestSuite(@NotNull String inName) {
        super(inName);
    }

    /**
     * Math.round on a float returns an int, so each weight becomes a whole number of T before the
     * Amount is built; 1.8 becomes 2.
     */
    public void testTonToKilogram() {
        float containerWeightValue = Float.parseFloat("1");
        float containerWeightDecimValue = Float.parseFloat("1.8");
        //Get the CTR Weight Unit for Quantity and Unit
        Unit<? extends Quantity> weightMeasureUnit = WeightUnitType.T.getUnit();
        Amount<? extends Quantity> containerWeight = Amount.valueOf(Math.round(containerWeightValue), weightMeasureUnit);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(containerWeight.to(SI.KILOGRAM).getEstimatedValue());
        }
        // getEstimatedValue returns a double, and both sides are boxed to Double, so the check
        // requires exactly 1000.0 with no tolerance.
        assertEquals(Double.valueOf(1000), Double.valueOf(containerWeight.to(SI.KILOGRAM).getEstimatedValue()));

        Amount<? extends Quantity> containerDecimWeight = Amount.valueOf(Math.round(containerWeightDecimValue), weightMeasureUnit);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(containerDecimWeight.to(SI.KILOGRAM).getEstimatedValue());
        }
        //nearest value is 2000
        assertEquals(Double.valueOf(2000), Double.valueOf(containerDecimWeight.to(SI.KILOGRAM).getEstimatedValue()));
    }

    /**
     * Logs only at INFO level; the logged values are the same kilogram figures that are asserted.
     */
    private static final Logger LOGGER = Logger.getLogger(WeightUnitTypeSaTestSuite.class);
}
