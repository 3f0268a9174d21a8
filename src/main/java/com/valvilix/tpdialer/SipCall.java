/*
 * A pjsua2 call that connects audio when its media is active or held by the remote side: each
 * matching audio stream is wired to the device's microphone and speaker. Every state change is
 * reported to PjsuaManager.listener, and the native call object is deleted once the call is
 * disconnected.
 */
package com.valvilix.tpdialer;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua_call_media_status;

class SipCall extends Call {
	public SipCall(SipAccount acc, int callId) {
		super(acc, callId);
	}

	@Override
	public void onCallMediaState(OnCallMediaStateParam prm) {
		CallInfo ci;

		try {
			ci = getInfo();
		} catch (Exception e) {
			return;
		}
		
		CallMediaInfoVector cmiv = ci.getMedia();

		// The loop index is the media index passed to getMedia. Only audio streams that are active
		// or remotely held are connected, so other statuses are left alone.
		for (int i = 0; i < cmiv.size(); i++) {
			CallMediaInfo cmi = cmiv.get(i);
			if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
					(cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
					cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) 
			{
				// the returned Media has to be typecast to AudioMedia
				Media m = getMedia(i);
				AudioMedia am = AudioMedia.typecastFromMedia(m);
				
				// connect ports
				try {
					// Microphone to call for sending, then call to speaker for playback. If either
					// throws, that stream is skipped and the next one is tried.
					PjsuaManager.endpoint.audDevManager().getCaptureDevMedia().startTransmit(am);
					am.startTransmit(PjsuaManager.endpoint.audDevManager().getPlaybackDevMedia());
				} catch (Exception e) {
					continue;
				}
			}
		}
	}

	@Override
	public void onCallState(OnCallStateParam prm) {

		// The listener is notified first, while the native call still exists. Once the disconnect
		// branch below deletes it, this object can no longer be queried.
		PjsuaManager.listener.onCallStateChanged(this);
		
		try {
			CallInfo ci = getInfo();

			if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
				/* Delete the call */
				delete();
			}
		} catch (Exception e) {
		}
	}
}
