// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;

/** An attachment: its name and bytes. Built from a file path, the bytes are read when it is sent. */
public class AttachmentValue implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String filePath;
	private byte[] content;

	public AttachmentValue() {
	}

	public AttachmentValue(String name, String filePath) {
		this.name = name;
		this.filePath = filePath;
	}

	public AttachmentValue(String name, byte[] content) {
		this.name = name;
		this.content = content;
	}

	public String getName() { return name; }

	/** The bytes, read from the file path if they were not given. */
	public byte[] getContent() {
		if (content == null && filePath != null) {
			try {
				content = Files.readAllBytes(new File(filePath).toPath());
			} catch (IOException e) {
				throw new IllegalArgumentException("Cannot read attachment file " + filePath, e);
			}
		}
		return content;
	}

	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		getContent();
		out.defaultWriteObject();
	}

	@Override
	public String toString() {
		return name;
	}
}
