/*
 * A pjsua2 account that wraps each incoming call in a SipCall bound to this account and passes it,
 * together with registration results, to the static PjsuaManager.listener. Incoming instant
 * messages are only printed. It keeps the config it was built with and a buddy list, so
 * PjsuaManager can save both.
 */
package com.valvilix.tpdialer;

import java.util.ArrayList;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnRegStateParam;

class SipAccount extends Account {
	public AccountConfig config;
	public ArrayList buddies = new ArrayList();

	SipAccount(AccountConfig config) {
		this.config = config;
	}

	@Override
	public void onIncomingCall(OnIncomingCallParam prm) {
		System.out.println("======== Incoming call ======== ");
		SipCall call = new SipCall(this, prm.getCallId());
		// Assumes PjsuaManager.listener has already been set by startEndpoint; no null check is
		// made here.
		PjsuaManager.listener.onIncomingCall(call);
	}

	@Override
	public void onInstantMessage(OnInstantMessageParam prm) {
		System.out.println("======== Incoming pager ======== ");
		System.out.println("From \t\t: " + prm.getFromUri());
		System.out.println("To\t\t\t: " + prm.getToUri());
		System.out.println("Contact\t\t: " + prm.getContactUri());
		System.out.println("Mimetype\t: " + prm.getContentType());
		System.out.println("Body\t\t: " + prm.getMsgBody());
	}

	@Override
	public void onRegState(OnRegStateParam prm) {
		// Passes along the registration status code, reason text and expiration value exactly as
		// reported.
		PjsuaManager.listener.onRegistrationState(prm.getCode(), prm.getReason(), prm.getExpiration());
	}
}
