// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): an audio port; the audio device is not served, so connecting ports does nothing.
package org.pjsip.pjsua2;

public class AudioMedia extends Media {
	public static AudioMedia typecastFromMedia(Media m) { return (AudioMedia) m; }

	public void startTransmit(AudioMedia sink) {}
}
