// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): a list of call media infos.
package org.pjsip.pjsua2;

public class CallMediaInfoVector extends java.util.ArrayList<CallMediaInfo> {
}
