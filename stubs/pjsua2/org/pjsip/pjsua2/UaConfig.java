// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): the user agent settings.
package org.pjsip.pjsua2;

public class UaConfig {
	String userAgent = "";
	int threadCnt = 1;
	boolean mainThreadOnly;

	public void setUserAgent(String userAgent) { this.userAgent = userAgent; }

	public void setThreadCnt(int n) { threadCnt = n; }

	public void setMainThreadOnly(boolean on) { mainThreadOnly = on; }
}
