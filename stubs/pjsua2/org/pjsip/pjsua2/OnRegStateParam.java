// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): the parameter of Account.onRegState: final code, reason phrase and expiry.
package org.pjsip.pjsua2;

public class OnRegStateParam {
	private final pjsip_status_code code;
	private final String reason;
	private final int expiration;

	OnRegStateParam(int code, String reason, int expiration) {
		this.code = pjsip_status_code.swigToEnum(code);
		this.reason = reason;
		this.expiration = expiration;
	}

	public pjsip_status_code getCode() { return code; }

	public String getReason() { return reason; }

	public int getExpiration() { return expiration; }
}
