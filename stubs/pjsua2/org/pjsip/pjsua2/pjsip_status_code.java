// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): SIP status codes; swigValue() is the code and swigToEnum maps any code that arrives.
package org.pjsip.pjsua2;

import java.util.HashMap;
import java.util.Map;

public final class pjsip_status_code {
	private static final Map<Integer, pjsip_status_code> codes = new HashMap<>();
	public static final pjsip_status_code PJSIP_SC_RINGING = swigToEnum(180), PJSIP_SC_PROGRESS = swigToEnum(183),
			PJSIP_SC_OK = swigToEnum(200), PJSIP_SC_DECLINE = swigToEnum(603);

	private final int value;

	private pjsip_status_code(int value) { this.value = value; }

	public int swigValue() { return value; }

	public static synchronized pjsip_status_code swigToEnum(int value) {
		return codes.computeIfAbsent(value, pjsip_status_code::new);
	}
}
