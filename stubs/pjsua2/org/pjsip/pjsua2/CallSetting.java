// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): the media counts and flags of a call operation.
package org.pjsip.pjsua2;

public class CallSetting {
	int audioCount = 1, videoCount;
	long flag;

	public void setAudioCount(int n) { audioCount = n; }

	public void setVideoCount(int n) { videoCount = n; }

	public void setFlag(long f) { flag = f; }
}
