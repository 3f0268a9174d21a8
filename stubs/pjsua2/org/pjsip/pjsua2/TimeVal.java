// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): a duration in seconds and milliseconds.
package org.pjsip.pjsua2;

public class TimeVal {
	private final int sec, msec;

	public TimeVal() { this(0); }

	TimeVal(long ms) {
		sec = (int) (ms / 1000);
		msec = (int) (ms % 1000);
	}

	public int getSec() { return sec; }

	public int getMsec() { return msec; }
}
