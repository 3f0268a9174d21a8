// Stand-in for the SIP stack's tunnel and audio settings (org.pjsip.pjsua2.SettingsTunnel): the native tunnel and
// audio device are not served, so it keeps what it is given; the caller id, the media address, the ringback state and
// the last refused caller feed the SIP work of Call.
package org.pjsip.pjsua2;

public class SettingsTunnel {
	public static String callerId = "", mediaIp = "127.0.0.1";
	public static Object[] dialerInfo, signallingEntry;
	public static double[] loudness;
	public static int jitterAnalysis, tunnelRestarts;
	static String userName;
	static int ringback;

	public static void setCallerId(String id) { callerId = id; }

	public static void updateMediaSocket(String ip, int length) { mediaIp = ip.substring(0, length); }

	public static int playRBT() { return ringback; }

	public static String getUserName() { return userName; }

	public static void exchangeDialerInfo(String imei, String version, String os, String network, int a, int b) {
		dialerInfo = new Object[] {imei, version, os, network, a, b};
	}

	public static void createSignalTunnelAgain() { tunnelRestarts++; }

	public static void setLoudnessValue(double mic, double speaker) { loudness = new double[] {mic, speaker}; }

	public static void setJitterAnalysis(int on) { jitterAnalysis = on; }

	public static void setSignallingEntry(String ip, int encType, String encKey, int appMode, int childCount,
			int packetsPerChild, int sigMode, int tpMode) {
		signallingEntry = new Object[] {ip, encType, encKey, appMode, childCount, packetsPerChild, sigMode, tpMode};
	}
}
