// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): the parameters of a call operation.
package org.pjsip.pjsua2;

public class CallOpParam {
	final CallSetting opt = new CallSetting();
	int statusCode;

	public CallSetting getOpt() { return opt; }

	public void setStatusCode(pjsip_status_code code) { statusCode = code.swigValue(); }
}
