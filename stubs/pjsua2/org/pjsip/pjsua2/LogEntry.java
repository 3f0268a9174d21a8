// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): one log line.
package org.pjsip.pjsua2;

public class LogEntry {
	private final String msg;

	LogEntry(String msg) { this.msg = msg; }

	public String getMsg() { return msg; }
}
