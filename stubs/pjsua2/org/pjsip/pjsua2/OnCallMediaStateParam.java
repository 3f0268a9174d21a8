// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): the parameter of Call.onCallMediaState.
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
}
