// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): media types, numbered as pjsip does.
package org.pjsip.pjsua2;

public enum pjmedia_type {
	PJMEDIA_TYPE_NONE, PJMEDIA_TYPE_AUDIO;

	public int swigValue() { return ordinal(); }
}
