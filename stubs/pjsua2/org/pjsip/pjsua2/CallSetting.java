// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): the media counts of a call operation.
package org.pjsip.pjsua2;

public class CallSetting {
	int audioCount = 1, videoCount;

	public void setAudioCount(int n) { audioCount = n; }

	public void setVideoCount(int n) { videoCount = n; }
}
