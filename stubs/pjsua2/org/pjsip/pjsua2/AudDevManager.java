// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): the audio device manager (the audio device is not served).
package org.pjsip.pjsua2;

public class AudDevManager {
	public AudioMedia getCaptureDevMedia() { return new AudioMedia(); }

	public AudioMedia getPlaybackDevMedia() { return new AudioMedia(); }
}
