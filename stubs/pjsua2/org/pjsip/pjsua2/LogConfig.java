// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): the log settings and the writer that gets every line.
package org.pjsip.pjsua2;

public class LogConfig {
	int level = 5, consoleLevel = 4;
	long decor = 25328;
	LogWriter writer;

	public void setLevel(int level) { this.level = level; }

	public void setConsoleLevel(int level) { consoleLevel = level; }

	public long getDecor() { return decor; }

	public void setDecor(long decor) { this.decor = decor; }

	public void setWriter(LogWriter writer) { this.writer = writer; }
}
