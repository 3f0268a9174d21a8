/*
 * Callback interface that PjsuaManager stores in a static field. The account, buddy and call
 * classes report registration, call-state, presence and incoming-call events through it.
 */
package com.valvilix.tpdialer;

import org.pjsip.pjsua2.pjsip_status_code;

interface PjsuaListener {
	void onRegistrationState(pjsip_status_code status, String statusText, int expiration);
	void onCallStateChanged(SipCall call);
	void onBuddyStateChanged(SipBuddy buddy);
	void onIncomingCall(SipCall call);
}
