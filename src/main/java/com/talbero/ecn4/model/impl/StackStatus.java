/*
 * Reads a stack's status from the fixed positions of the status string held by
 * AbstractStackStatus. The impediment is at 0, height limit at 1, reefer at 2, men working at 3,
 * chassis at 4 and protect at 5. An empty string makes each character getter return ' ' and
 * areMenWorking return false.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IStackStatus;

import org.jetbrains.annotations.NotNull;

public class StackStatus extends AbstractStackStatus implements IStackStatus {

	protected
	StackStatus() {
		super();
	}

	public
	@Override
	boolean areMenWorking() {
		// Men are working only when position 3 holds 'M'.
		return getStatusChars().length() > 0 && getStatusChars().charAt(MEN_WORKING_INDEX) == 'M';
	}

	public
	@Override
	boolean hasImpediments() {
		final Character impedimentChar = getImpediment();
		// Only B, P, T and X count as impediments. A blank from an empty status string, or any
		// other character, gives false.
		switch (impedimentChar) {
		case 'B':
		case 'P':
		case 'T':
		case 'X':
			return true;
		default:
			return false;
		}
	}

	public
	@Override
	boolean isTemporarilyBlocked() {
		final Character impedimentChar = getImpediment();
		// 'X' is also one of the impediment codes, so a temporarily blocked stack always reports
		// hasImpediments as true.
		return impedimentChar == 'X';
	}

	public
	@Override
	@NotNull
	Character getImpediment() {
		return getStatusChars().length() > 0 ? getStatusChars().charAt(IMPEDIMENT_INDEX) : ' ';
	}

	public
	@Override
	@NotNull
	Character getHeightLimit() {
		return getStatusChars().length() > 0 ? getStatusChars().charAt(HEIGHT_LIMIT_INDEX) : ' ';
	}

	public
	@Override
	@NotNull
	Character getReeferStatus() {
		return getStatusChars().length() > 0 ? getStatusChars().charAt(REEFER_STATUS_INDEX) : ' ';
	}

	public
	@Override
	@NotNull
	Character getChassisStatus() {
		return getStatusChars().length() > 0 ? getStatusChars().charAt(CHASSIS_STATUS_INDEX) : ' ';
	}

	public
	@Override
	@NotNull
	Character getProtectStatus() {
		return getStatusChars().length() > 0 ? getStatusChars().charAt(PROTECT_STATUS_INDEX) : ' ';
	}

	public
	@Override
	@NotNull
	StackStatusNaturalKey getNaturalKey() {
		// The natural key is built from the bin name alone.
		return StackStatusNaturalKey.get(getBinName());
	}

	private static final int IMPEDIMENT_INDEX = 0;
	private static final int HEIGHT_LIMIT_INDEX = 1;
	private static final int REEFER_STATUS_INDEX = 2;
	private static final int MEN_WORKING_INDEX = 3;
	private static final int CHASSIS_STATUS_INDEX = 4;
	private static final int PROTECT_STATUS_INDEX = 5;
}
