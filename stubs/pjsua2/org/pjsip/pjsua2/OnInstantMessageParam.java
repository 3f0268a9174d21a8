// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): the parameter of Account.onInstantMessage.
package org.pjsip.pjsua2;

public class OnInstantMessageParam {
	String fromUri, toUri, contactUri, contentType, msgBody;

	public String getFromUri() { return fromUri; }

	public String getToUri() { return toUri; }

	public String getContactUri() { return contactUri; }

	public String getContentType() { return contentType; }

	public String getMsgBody() { return msgBody; }
}
