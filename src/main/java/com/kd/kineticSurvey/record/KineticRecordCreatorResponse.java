package com.kd.kineticSurvey.record;

/**
 * The outcome of KineticRecordCreator.createRecord, written back by the record poller to the task
 * record: the communication status ("Success" or "Error"), a message, the last error and the id of
 * the record created.
 */
public class KineticRecordCreatorResponse {
	/**
	 * Expected to be "Success" or "Error", but this class does not check it.
	 */
	private String communicationStatus;
	private String lastException;
	private String relatedId;

	public KineticRecordCreatorResponse() {
	}

	public String getCommunicationStatus() {
		return communicationStatus;
	}

	public void setCommunicationStatus(String communicationStatus) {
		this.communicationStatus = communicationStatus;
	}

	/**
	 * Returns the message for the task record: none, as KineticRecordCreator sets no message.
	 */
	public String getLastMessage() {
		// Always null, since there is no field or setter for a message.
		return null;
	}

	/**
	 * Returns the description of the error that stopped the record creation, or null.
	 */
	public String getLastException() {
		return lastException;
	}

	public void setLastException(String lastException) {
		this.lastException = lastException;
	}

	/**
	 * Returns the entry id of the record created on the destination form.
	 */
	public String getRelatedId() {
		return relatedId;
	}

	public void setRelatedId(String relatedId) {
		this.relatedId = relatedId;
	}
}
