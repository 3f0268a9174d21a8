// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): call media states, numbered as pjsip does.
package org.pjsip.pjsua2;

public enum pjsua_call_media_status {
	PJSUA_CALL_MEDIA_NONE, PJSUA_CALL_MEDIA_ACTIVE, PJSUA_CALL_MEDIA_LOCAL_HOLD, PJSUA_CALL_MEDIA_REMOTE_HOLD,
	PJSUA_CALL_MEDIA_ERROR;

	public int swigValue() { return ordinal(); }
}
