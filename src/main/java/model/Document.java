/*
 * Serializable record of one document's metadata, with public mutable fields and an access-mode
 * enum. The nested Attachment and Owner types have empty bodies and are Serializable, so a
 * Document referencing them can still be serialized.
 */
package model;

import java.io.Serializable;
import java.util.Date;

public class Document implements Serializable {

	/**
	 * Each label matches its constant's name, so toString prints the same text that name() would.
	 */
	public enum AccessMode {
		None("None"), ReadWrite("ReadWrite"), ReadOnly("ReadOnly"),
		PreviewOnly("PreviewOnly");

		public final String label;

		AccessMode(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	public String title;
	public String path;
	public String thumbnail;
	public Date modified;
	public Long sizeBytes;
	public String description;
	public String mimeType;
	public String author;
	public boolean starred;
	public boolean archived;
	public boolean locked;
	public boolean pinned;
	public AccessMode access;
	public Owner owner;
	public Attachment attachment;

	public static class Attachment implements Serializable {
	}

	public static class Owner implements Serializable {
	}
}
