// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): a media port (the audio device is not served).
package org.pjsip.pjsua2;

public class Media {
}
