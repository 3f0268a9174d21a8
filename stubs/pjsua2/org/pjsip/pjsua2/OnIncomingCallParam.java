// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): the parameter of Account.onIncomingCall.
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
	private final int callId;

	OnIncomingCallParam(int callId) { this.callId = callId; }

	public int getCallId() { return callId; }
}
