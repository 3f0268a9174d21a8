// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): a buddy config, saved and loaded as its own container.
package org.pjsip.pjsua2;

public class BuddyConfig {
	public void readObject(ContainerNode node) throws Exception { node.readContainer("BuddyConfig"); }

	public void writeObject(ContainerNode node) throws Exception { node.writeNewContainer("BuddyConfig"); }
}
