package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

/**
 * Satisfied if the CHE type is STRAD and this CHE is not at its origin position (XmlRdtPositionFormatType.FROM_POSITION).
 */
public class IsStraddleNotAtOriginCondition extends AbstractStraddleCondition {
	@Override
	public boolean accept(@NotNull final StateId inFrom,
			@NotNull final StateId inTo,
			@NotNull final IStateContext inStateContext) {
		// The origin is taken as the FROM_POSITION format of the current position; the
		// straddle-kind test itself lives in the shared base class.
		return isStraddleNotAtOrigin(XmlRdtPositionFormatType.FROM_POSITION, inStateContext);
	}

}
