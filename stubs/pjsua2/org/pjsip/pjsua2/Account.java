// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): an account; create and modify REGISTER to the registrar
// through the proxy, answer a 401 with a digest from the credentials, and report the outcome to onRegState.
package org.pjsip.pjsua2;

public class Account {
	/**
	 * An unanswered REGISTER ends in 408 after 3 s here, where pjsip waits out its 32 s
	 * transaction timeout. Nor is the registration refreshed before it expires, as pjsua does.
	 */
	private static final int EXPIRES = 300, TIMEOUT_MS = 3000;
	AccountConfig cfg;
	private final String callId = SipMsg.id();
	private int cseq, pending;
	private boolean authorized;

	public void create(AccountConfig config) throws Exception {
		Endpoint.ep.accounts.add(this);
		modify(config);
	}

	public void modify(AccountConfig config) throws Exception {
		cfg = config;
		if (!config.reg.registrarUri.isEmpty())
			Endpoint.ep.post(0, () -> register(null));
	}

	public void onIncomingCall(OnIncomingCallParam prm) {}

	public void onInstantMessage(OnInstantMessageParam prm) {}

	public void onRegState(OnRegStateParam prm) {}

	private void register(String authorization) {
		Endpoint ep = Endpoint.ep;
		String registrar = cfg.reg.registrarUri, id = "<" + cfg.idUri + ">";
		int c = pending = ++cseq;
		authorized = authorization != null;
		SipMsg m = ep.request("REGISTER", registrar, id + ";tag=" + SipMsg.id(), id, callId, c)
				.add("Contact", ep.contact(cfg)).add("Expires", "" + EXPIRES);
		if (authorized)
			m.add("Authorization", authorization);
		ep.dialogs.put(callId, this);
		ep.send(m, ep.destination(cfg, registrar));
		ep.post(TIMEOUT_MS, () -> {
			if (pending == c)
				finish(408, SipMsg.reason(408), EXPIRES);
		});
	}

	void onMessage(SipMsg m) {
		int code = m.code();
		if (code < 200 || m.cseq() != pending)
			return;
		String challenge = m.header("WWW-Authenticate");
		if (code == 401 && !authorized && challenge != null) {
			String realm = SipMsg.param(challenge, "realm"), nonce = SipMsg.param(challenge, "nonce"), uri = cfg.reg.registrarUri;
			for (AuthCredInfo c : cfg.sip.authCreds)
				if (c.realm.equals("*") || c.realm.equals(realm)) {
					register("Digest username=\"" + c.username + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri
							+ "\", response=\"" + SipMsg.digest(c.username, realm, c.data, "REGISTER", uri, nonce) + "\", algorithm=MD5");
					return;
				}
		}
		String expires = m.header("Expires");
		finish(code, m.first.substring(12), code < 300 && expires != null ? Integer.parseInt(expires) : EXPIRES);
	}

	private void finish(int code, String reason, int expiration) {
		pending = 0;
		onRegState(new OnRegStateParam(code, reason, expiration));
	}
}
