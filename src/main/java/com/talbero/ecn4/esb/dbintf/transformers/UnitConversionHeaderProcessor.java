/*
 * Converts length headers to centimetres. The invocation property unit_headers lists outbound
 * property names separated by spaces. Each listed property that fully matches a number followed by
 * unit text is replaced by its value in centimetres, rounded up to two decimals. Listed properties
 * that are absent are skipped, non-matching ones are removed, and the same event is returned.
 */
package com.talbero.ecn4.esb.dbintf.transformers;

import com.talbero.ecn4.model.impl.LengthUnitType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.measure.quantity.Length;
import javax.measure.unit.Unit;

import org.apache.log4j.Logger;
import org.jscience.physics.amount.Amount;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.transport.PropertyScope;

public class UnitConversionHeaderProcessor implements MessageProcessor {
	public MuleEvent process(final MuleEvent inEvent) throws MuleException {
        MuleMessage message = inEvent.getMessage();

		String headers = (String) message.getProperty("unit_headers", PropertyScope.INVOCATION);
		String[] headerList = headers.split(" ");
		for (String header : headerList) {
			String headerProperty = (String) message.getProperty(header, PropertyScope.OUTBOUND);

			// A listed header that is absent gives a null value and is skipped.
			if (headerProperty == null) {
				continue;
			}
			// matches() needs the whole value to fit, so text with a space between the number and
			// the unit, such as "40 ft", does not match and the header is removed.
			Matcher measurementMatcher = MEASUREMENT_PATTERN.matcher(headerProperty);
			if (measurementMatcher.matches()) {
				String headerValue = measurementMatcher.group(1);
				String headerUnit = measurementMatcher.group(2);
				// The unit text is looked up through LengthUnitType.getByNotation, and the amount
				// is converted to DEFAULT_UNIT, which is centimetres.
				Amount<Length> dimensionAmount = Amount.valueOf(Double.valueOf(headerValue), LengthUnitType.getByNotation(headerUnit).getUnit()).to(DEFAULT_UNIT);
				BigDecimal bd = BigDecimal.valueOf(dimensionAmount.getEstimatedValue());
				// CEILING rounds toward positive infinity, so an estimated value of 243.841 is
				// stored as "243.85".
				message.setProperty(header, bd.setScale(2, RoundingMode.CEILING).toString(), PropertyScope.OUTBOUND);
			} else {
				message.removeProperty(header, PropertyScope.OUTBOUND);
			}
		}

		return inEvent;
	}
	
	private static final Unit<Length> DEFAULT_UNIT = LengthUnitType.Centimeter.getUnit();
	static final Logger LOGGER = Logger.getLogger(UnitConversionHeaderProcessor.class);
	private static final Pattern MEASUREMENT_PATTERN = Pattern.compile("([0-9\\.]+)(\\w+)");
}
