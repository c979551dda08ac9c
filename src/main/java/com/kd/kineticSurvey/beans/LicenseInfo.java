package com.kd.kineticSurvey.beans;

/**
 * A licence shown on the licensing page of the admin console.
 */
public class LicenseInfo {
	private String licenseName;

	public LicenseInfo() {
	}

	/**
	 * Returns the name of the licence, which is also the name of its configuration value.
	 */
	public String getLicenseName() {
		return licenseName;
	}

	public void setLicenseName(String licenseName) {
		// Changing the name changes which configuration value the licence refers to.
		this.licenseName = licenseName;
	}
}
