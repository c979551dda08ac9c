package com.kd.arsXml.arxmlFormat;

import java.io.File;

public class Attachment {
	private String loc_type="1";
	private String filename;
	public void setLoc_type(String loc_type) {
		this.loc_type = loc_type;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getLoc_type() {
		return loc_type;
	}
	public String getFilename() {
		return replacePathSeparator(filename);
	}
	/**
     * Replaces all of the backslashes or forward slashes with the
     * correct system path separator.
     * @param attName attachment name
     * @return modified attachment name str
     */
    private String replacePathSeparator(String attName){
        // Turns each run of slashes or backslashes into one platform separator. The leading
        // backslash escapes the separator in the replacement text, where a bare backslash is
        // special.
        String newAttName = attName.replaceAll("[/\\\\]+", "\\"+File.separator);
        return newAttName;
    }
}
