package com.kd.kineticSurvey.beans;

import java.io.Serializable;

/**
 * A message shown to the user on the message page, as loaded from the KS_SRV_WebUserMessage form
 * by MessageHandler: the text and the look of the page it is shown on. It is kept in the session
 * for the message page.
 */
public class Message implements Cloneable, Serializable {
	/**
	 * Every field is a String, so the message serializes into the session with no special
	 * handling.
	 */
	private String locale;
	private String messageIdentifier;
	private String messageText;
	private String messageTextStyle;
	private String pageBackgroundColor;
	private String pageBackgroundImage;
	private String pageName;
	private String pageStylesheet;
	private String headerFile;

	/**
	 * All fields start as null.
	 */
	public Message() {
	}

	/**
	 * Returns the locale of the message (field 160); blank for the message used when no locale
	 * matches.
	 */
	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	/**
	 * Returns the identifier the message is looked up by (field 700002315).
	 */
	public String getMessageIdentifier() {
		return messageIdentifier;
	}

	public void setMessageIdentifier(String messageIdentifier) {
		this.messageIdentifier = messageIdentifier;
	}

	/**
	 * Returns the text shown (field 700002319).
	 */
	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	/**
	 * Returns the style of the message text (field 700002309).
	 */
	public String getMessageTextStyle() {
		return messageTextStyle;
	}

	public void setMessageTextStyle(String messageTextStyle) {
		this.messageTextStyle = messageTextStyle;
	}

	/**
	 * Returns the background color of the message page (field 700002297).
	 */
	public String getPageBackgroundColor() {
		return pageBackgroundColor;
	}

	public void setPageBackgroundColor(String pageBackgroundColor) {
		this.pageBackgroundColor = pageBackgroundColor;
	}

	/**
	 * Returns the background image of the message page (field 700002329).
	 */
	public String getPageBackgroundImage() {
		return pageBackgroundImage;
	}

	public void setPageBackgroundImage(String pageBackgroundImage) {
		this.pageBackgroundImage = pageBackgroundImage;
	}

	/**
	 * Returns the title of the message page (field 700002323).
	 */
	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	/**
	 * Returns the stylesheet of the message page (field 700002334).
	 */
	public String getPageStylesheet() {
		return pageStylesheet;
	}

	public void setPageStylesheet(String pageStylesheet) {
		this.pageStylesheet = pageStylesheet;
	}

	/**
	 * Returns the header file included in the message page (field 700002342).
	 */
	public String getHeaderFile() {
		return headerFile;
	}

	public void setHeaderFile(String headerFile) {
		this.headerFile = headerFile;
	}

	/**
	 * Returns a copy of this message, to be changed without changing the loaded one.
	 */
	@Override
	public Object clone() {
		try {
			// A shallow copy is enough here. Every field is an immutable String, so setters on the
			// copy leave the loaded message as it was.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Not thrown: this class is Cloneable.
			throw new IllegalStateException(e);
		}
	}
}
