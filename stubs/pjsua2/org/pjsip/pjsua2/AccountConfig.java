// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): an account config, saved as the "AccountConfig" container.
package org.pjsip.pjsua2;

public class AccountConfig {
	String idUri = "";
	final AccountRegConfig reg = new AccountRegConfig();
	final AccountSipConfig sip = new AccountSipConfig();
	final AccountNatConfig nat = new AccountNatConfig();

	public void setIdUri(String uri) { idUri = uri; }

	public AccountRegConfig getRegConfig() { return reg; }

	public AccountSipConfig getSipConfig() { return sip; }

	public AccountNatConfig getNatConfig() { return nat; }

	public void readObject(ContainerNode node) throws Exception {
		ContainerNode n = node.readContainer("AccountConfig");
		idUri = (String) n.read("idUri");
		reg.registrarUri = (String) n.read("registrarUri");
		nat.iceEnabled = (Boolean) n.read("iceEnabled");
		ContainerNode a = n.readArray("proxies");
		sip.proxies.clear();
		while (a.hasUnread())
			sip.proxies.add((String) a.read(""));
		a = n.readArray("authCreds");
		sip.authCreds.clear();
		while (a.hasUnread()) {
			ContainerNode c = a.readContainer("");
			sip.authCreds.add(new AuthCredInfo((String) c.read("scheme"), (String) c.read("realm"), (String) c.read("username"),
					c.readInt("dataType"), (String) c.read("data")));
		}
	}

	/**
	 * Only the ID URI, registrar, ICE flag, proxies and credentials are saved, flat in one
	 * container; pjsua2's AccountConfig also saves its other settings in nested sub-config
	 * containers.
	 */
	public void writeObject(ContainerNode node) throws Exception {
		ContainerNode n = node.writeNewContainer("AccountConfig");
		n.write("idUri", idUri);
		n.write("registrarUri", reg.registrarUri);
		n.write("iceEnabled", nat.iceEnabled);
		ContainerNode a = n.writeNewArray("proxies");
		for (String p : sip.proxies)
			a.write("", p);
		a = n.writeNewArray("authCreds");
		for (AuthCredInfo c : sip.authCreds) {
			ContainerNode x = a.writeNewContainer("");
			x.write("scheme", c.scheme);
			x.write("realm", c.realm);
			x.write("username", c.username);
			x.write("dataType", c.dataType);
			x.write("data", c.data);
		}
	}
}
