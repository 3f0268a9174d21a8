// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): the endpoint config, saved as the "EpConfig" container.
package org.pjsip.pjsua2;

public class EpConfig {
	final LogConfig log = new LogConfig();
	final UaConfig ua = new UaConfig();

	public LogConfig getLogConfig() { return log; }

	public UaConfig getUaConfig() { return ua; }

	public void readObject(ContainerNode node) throws Exception {
		ContainerNode n = node.readContainer("EpConfig");
		log.level = n.readInt("level");
		log.consoleLevel = n.readInt("consoleLevel");
		log.decor = n.readInt("decor");
		ua.userAgent = (String) n.read("userAgent");
		ua.threadCnt = n.readInt("threadCnt");
		ua.mainThreadOnly = (Boolean) n.read("mainThreadOnly");
	}

	/**
	 * Saves six log and user agent values only; pjsua2 also saves the media config and many more
	 * fields.
	 */
	public void writeObject(ContainerNode node) throws Exception {
		ContainerNode n = node.writeNewContainer("EpConfig");
		n.write("level", log.level);
		n.write("consoleLevel", log.consoleLevel);
		n.write("decor", log.decor);
		n.write("userAgent", ua.userAgent);
		n.write("threadCnt", ua.threadCnt);
		n.write("mainThreadOnly", ua.mainThreadOnly);
	}
}
