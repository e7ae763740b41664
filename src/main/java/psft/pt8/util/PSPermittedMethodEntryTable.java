/*
 * Collects request methods whose bit flags must not overlap, and keeps the OR of every accepted
 * flag in a mask so each new entry can be checked against all earlier ones.
 */
package psft.pt8.util;

import java.util.ArrayList;

public class PSPermittedMethodEntryTable extends ArrayList<PSRequestMethodInfo> {
	private int PermittedMethodsMask = 0;
	private boolean PermittedMethodStateValid = true;

	public PSPermittedMethodEntryTable () {
		super();
	}

	@Override
	public boolean add (PSRequestMethodInfo reqmethinfo) {
		int thePermFlag;
		if (reqmethinfo == null) {
			return false;
		}
		thePermFlag = reqmethinfo.getMethodFlag();
		// A zero flag or one sharing any bit with the mask marks the table invalid for good and
		// throws; e.g. with mask 0b0011, flag 0b0100 is accepted (mask becomes 0b0111), but 0b0010
		// throws.
		if ((thePermFlag == 0) || hasBitOverlap(thePermFlag)) {
			PermittedMethodStateValid = false;
			throw new RuntimeException("Request Method Flag [" + thePermFlag + "] overlaps an existing Method Flag");
		} else {
			PermittedMethodsMask = PermittedMethodsMask | thePermFlag;
			return super.add(reqmethinfo);
		}
	}
	
	public boolean isPermittedMethodStateValid () {
		return PermittedMethodStateValid;
	}

	private boolean hasBitOverlap (int PermBitsVal) {
		if ((PermittedMethodsMask & PermBitsVal) != 0) {
			return true;
		}
		return false;
	}
}
