/*
 * Holds one account's settings plus its buddy settings, and reads or writes them as an "Account"
 * container with a nested "buddies" array inside a pjsua2 JSON container. Errors in either
 * direction are swallowed, so a failed read can leave the data only partly filled.
 */
package com.valvilix.tpdialer;

import java.util.ArrayList;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.ContainerNode;

class SavedAccount {
	public AccountConfig accountConfig;
	/**
	 * Raw list whose elements are cast to BuddyConfig when written.
	 */
	public ArrayList buddies;
	
	SavedAccount() {
		accountConfig = new AccountConfig();
		buddies = new ArrayList();
	}

	public void readFrom(ContainerNode cn) {
		try {
			ContainerNode accCn = cn.readContainer("Account");
			accountConfig.readObject( accCn );
			
			ContainerNode budListCn = accCn.readArray("buddies");
			// Cleared before reading, so reading into the same object twice does not duplicate
			// buddies.
			buddies.clear();
			while (budListCn.hasUnread()) {
				BuddyConfig bc = new BuddyConfig();
				bc.readObject( budListCn );
				buddies.add(bc);
			}
		} catch(Exception err) {}
	}
	
	public void writeTo(ContainerNode cn) {
		try {
			ContainerNode accCn = cn.writeNewContainer("Account");
			accountConfig.writeObject( accCn );
			
			ContainerNode budListCn = accCn.writeNewArray("buddies");
			for (int j = 0; j < buddies.size(); ++j) {
				BuddyConfig bc = (BuddyConfig)buddies.get(j);
				bc.writeObject( budListCn );
			}
		} catch(Exception err) {}
	}
}
