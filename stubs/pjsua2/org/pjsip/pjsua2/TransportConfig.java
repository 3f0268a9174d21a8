// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): the transport config (its port, 0 = any).
package org.pjsip.pjsua2;

public class TransportConfig {
	int port;

	public void setPort(int port) { this.port = port; }

	public void readObject(ContainerNode node) throws Exception { port = node.readContainer("TransportConfig").readInt("port"); }

	public void writeObject(ContainerNode node) throws Exception { node.writeNewContainer("TransportConfig").write("port", port); }
}
