// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): what a call is at the time of Call.getInfo().
package org.pjsip.pjsua2;

public class CallInfo {
	private final pjsip_inv_state state;
	private final pjsip_status_code lastStatusCode;
	private final pjsip_role_e role;
	private final String remoteUri;
	private final TimeVal connectDuration;
	private final CallMediaInfoVector media = new CallMediaInfoVector();

	CallInfo(Call c) {
		state = c.state;
		lastStatusCode = pjsip_status_code.swigToEnum(c.lastStatus);
		role = c.incoming ? pjsip_role_e.PJSIP_ROLE_UAS : pjsip_role_e.PJSIP_ROLE_UAC;
		remoteUri = c.remoteUri;
		long start = c.connectStart, end = c.connectEnd > 0 ? c.connectEnd : System.currentTimeMillis();
		connectDuration = new TimeVal(start > 0 ? end - start : 0);
		// This stub lists at most one media entry, built from the call's single stream status and
		// always typed audio, whereas pjsua2 lists one entry per media line of the call.
		if (c.media != null)
			media.add(new CallMediaInfo(c.media));
	}

	public pjsip_inv_state getState() { return state; }

	/** pjsip's words: NULL, CALLING, INCOMING, EARLY, CONNECTING, CONFIRMED, DISCONNCTD. */
	public String getStateText() {
		String s = state.name().substring("PJSIP_INV_STATE_".length());
		return s.equals("DISCONNECTED") ? "DISCONNCTD" : s;
	}

	public pjsip_status_code getLastStatusCode() { return lastStatusCode; }

	public pjsip_role_e getRole() { return role; }

	public String getRemoteUri() { return remoteUri; }

	public TimeVal getConnectDuration() { return connectDuration; }

	public CallMediaInfoVector getMedia() { return media; }
}
