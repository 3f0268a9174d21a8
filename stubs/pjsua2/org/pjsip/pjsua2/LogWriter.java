// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): receives every log line; subclasses override write.
package org.pjsip.pjsua2;

public class LogWriter {
	public void write(LogEntry entry) {}
}
