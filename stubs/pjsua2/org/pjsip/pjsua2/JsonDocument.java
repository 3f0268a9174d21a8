// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): a JSON document, saved to and loaded from a file; it is
// its own root container.
package org.pjsip.pjsua2;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

public class JsonDocument extends ContainerNode {
	public JsonDocument() { super(new JSONObject()); }

	public void loadFile(String path) throws Exception { json = new JSONObject(Files.readString(Path.of(path))); }

	public void saveFile(String path) throws Exception { Files.writeString(Path.of(path), ((JSONObject) json).toString(2)); }

	public ContainerNode getRootContainer() { return this; }

	public void writeObject(EpConfig config) throws Exception { config.writeObject(this); }

	public void delete() {}
}
