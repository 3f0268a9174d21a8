// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): a JSON object or array (org.json); on an array, each
// read takes the next element and each write appends one.
package org.pjsip.pjsua2;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContainerNode {
	Object json;
	private int next;

	ContainerNode(Object json) { this.json = json; }

	public ContainerNode writeNewContainer(String name) throws Exception { return new ContainerNode(write(name, new JSONObject())); }

	public ContainerNode writeNewArray(String name) throws Exception { return new ContainerNode(write(name, new JSONArray())); }

	public ContainerNode readContainer(String name) throws Exception { return new ContainerNode(read(name)); }

	public ContainerNode readArray(String name) throws Exception { return new ContainerNode(read(name)); }

	public boolean hasUnread() { return next < ((JSONArray) json).length(); }

	Object write(String name, Object value) throws Exception {
		if (json instanceof JSONArray)
			((JSONArray) json).put(value);
		else
			((JSONObject) json).put(name, value);
		return value;
	}

	Object read(String name) throws Exception {
		return json instanceof JSONArray ? ((JSONArray) json).get(next++) : ((JSONObject) json).get(name);
	}

	int readInt(String name) throws Exception { return ((Number) read(name)).intValue(); }
}
