/*
 * A pjsua2 buddy that turns its presence into a short label and reports every presence change to
 * the static PjsuaManager.listener.
 */
package com.valvilix.tpdialer;

import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.BuddyInfo;
import org.pjsip.pjsua2.pjsip_evsub_state;
import org.pjsip.pjsua2.pjsua_buddy_status;

class SipBuddy extends Buddy {

	/**
	 * Not set in this class. PjsuaManager saves it as the buddy's stored settings.
	 */
	public BuddyConfig config;

	/**
	 * Returns "?" if the info cannot be fetched and "" if the subscription is not active.
	 * Otherwise it returns the status text, or "Online" when online with empty text, or "Offline",
	 * or "Unknown" for any other status.
	 */
	String getPresenceText() {
		BuddyInfo binfo;
		String txt = "?";
		
		try {
			binfo = getInfo();
		} catch (Exception e) {
			return txt;
		}
		
		txt = "";
		
		if (binfo.getSubState() == pjsip_evsub_state.PJSIP_EVSUB_STATE_ACTIVE) {
			if (binfo.getPresStatus().getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE) {
				txt = binfo.getPresStatus().getStatusText();
				if (txt == null || txt.length() == 0)
					txt = "Online";
			}
			else if (binfo.getPresStatus().getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_OFFLINE) {
				txt = "Offline";
			}
			else {
				txt = "Unknown";
			}
		}
		
		return txt;
	}
	
	@Override
	public void onBuddyState() {
		PjsuaManager.listener.onBuddyStateChanged(this);
	}
	
}
