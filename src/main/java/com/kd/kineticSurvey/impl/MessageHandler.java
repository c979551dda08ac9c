package com.kd.kineticSurvey.impl;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.beans.Message;
import com.norlelio.ksr.web.Session;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class MessageHandler {
	
	// Contains a list of beans (com.kd.kineticSurvey.beans.Message) each 
	// representing a row in the web user messages form.
	private static List messages             = null;
	
	// Logger for log4j framework
	private static final Logger logger       = Logger.getLogger(MessageHandler.class);

	/**
	 * Doubles every double quote so the value cannot end the quoted string in the qualification,
	 * e.g. a"b becomes a""b. A null input stays null, and the caller then appends the text "null".
	 */
	private static String quoteQualificationValue(String value)
	{
		if( value == null )
		{
			return null;
		}
		return value.replace("\"", "\"\"");
	}

	/**
	 * Copies the bean so a caller can change the copy without touching the message held in the
	 * shared cached list.
	 */
	public static Message cloneMessage(Message message)
	{
		Message newMessage = (Message) message.clone();
		return newMessage;
	}
	
	/**
	 * Looks up a message for one survey template first and falls back to the global cached list
	 * when there is no handler, no template id, no valid qualification, or no matching row.
	 */
	public static Message retrieveMessage( String messageIdentifier, String locale, String surveyTemplateInstanceID, RemedyHandler remedyHandler) throws Exception {
		HelperContext context = null;
		if( remedyHandler != null )
		{
			context = remedyHandler.getHelperContext();
		}
		// A blank template id or a missing helper context skips the template-specific query
		// entirely.
		if(surveyTemplateInstanceID != null && surveyTemplateInstanceID.trim().length() > 0 && context != null )
		{
			ArsHelper ars = new ArsHelper(context, "KS_SRV_WebUserMessage");
			
			StringBuffer qual = new StringBuffer();
			qual.append("'MessageIdentifier'=\"");
			qual.append( quoteQualificationValue( messageIdentifier ) );
			qual.append("\" AND 'SurveyInstanceID'=\"");
			qual.append( quoteQualificationValue( surveyTemplateInstanceID ) );
			qual.append("\"");
			
			// If buildQualifier rejects the text, the query is never run and the global lookup is
			// used instead.
			boolean validQual = false;
			try {
				ars.buildQualifier(qual.toString());
				validQual = true;
			} catch (Exception mex) {
				// the qualification could not be built, skip the template specific lookup
				validQual = false;
			}
			List messageMap = null;
			if( validQual )
			{
				messageMap = ars.doGetSimpleEntryList( qual.toString() );
			}
			
			SimpleEntry messageEntry = null;
			Iterator it = null;
			if( messageMap != null && messageMap.size() > 0 )
			{
				if( logger.isDebugEnabled() )
				{
					logger.debug("Retrieved " + messageMap.size() + " web user messages for qualification " + qual);
				}
				it = messageMap.iterator(); 
				Message nolocaleMessage = null;
				while( it.hasNext() )
				{
					messageEntry = (SimpleEntry) it.next();
					Message newMessage = new Message();
					newMessage.setLocale( messageEntry.getEntryFieldValue("160") );
					newMessage.setMessageIdentifier( messageEntry.getEntryFieldValue("700002315") );
					newMessage.setMessageText( messageEntry.getEntryFieldValue("700002319") );
					newMessage.setMessageTextStyle( messageEntry.getEntryFieldValue("700002309") );
					newMessage.setPageBackgroundColor( messageEntry.getEntryFieldValue("700002297") );
					newMessage.setPageBackgroundImage( messageEntry.getEntryFieldValue("700002329") );
					newMessage.setPageName( messageEntry.getEntryFieldValue("700002323") );
					newMessage.setPageStylesheet( messageEntry.getEntryFieldValue("700002334") );
					newMessage.setHeaderFile( messageEntry.getEntryFieldValue("700002342") );
					// Keeps the last row that has a blank locale as the fallback, so with two such
					// rows the later one wins.
					if( newMessage.getLocale() == null || newMessage.getLocale().trim().length() == 0 )
					{
						nolocaleMessage = newMessage;
					}
					// An exact locale match returns at once; a blank requested locale never
					// matches here, so it always falls back to the no-locale row.
					if( locale != null && locale.trim().length() > 0 && newMessage.getLocale() != null &&
					    newMessage.getLocale().equals(locale) )
					{
						return newMessage;
					}
				}
				// When rows exist but none matches the locale and none is locale-free, control
				// drops to the global lookup.
				if( nolocaleMessage != null )
				{
					return nolocaleMessage;
				}
			}
			else {
				if( validQual && logger.isDebugEnabled() )
				{
					logger.debug("Retrieved zero web user messages for qualification " + qual);
				}
			}
		}
		// Both the no-match and the no-rows paths end here, so the cached global messages are the
		// last resort.
		return retrieveMessage(messageIdentifier, locale);
	}
	
	/**
	 * This function retrieves a message for a given locale. It does 
	 * so by using methods to initialize a list of messages (if required) for later
	 * recall.
	 * 
	 * @param messageIdentifier The identifier of the message, a string.
	 * @param locale The string containing the locale for the message (optional).
	 * @return the matching message, or null if none was found
	 */
	public static Message retrieveMessage (String messageIdentifier, String locale) throws Exception {
		
		// Declare pointer for message
		Message clMessage = null;
		Iterator iterator = null;
		
		if (messageIdentifier == null) {
			return null;
		}
		
		// A blank locale skips the exact-locale pass and goes straight to the first match by
		// identifier alone.
		if (locale != null && locale.trim().length() > 0) {
			// Search for a matching identifier (and desired locale) and return that entry.
			iterator = getMessages().iterator();
			while (iterator.hasNext()) {
				clMessage = ( Message ) iterator.next();
				// Every cached message must have a non-null identifier, or this equals call
				// throws.
				if ( clMessage.getMessageIdentifier().equals(messageIdentifier)
					 &&  clMessage.getLocale() != null && clMessage.getLocale().equals(locale) ) {
					return clMessage;
				}
			}
		}
		
		// If we get to here, we did not find the <messageIdentifier,locale> combination.
		// Search for just the identifier and return the first match.
		iterator = getMessages().iterator();
		// The fallback returns the first entry in load order with this identifier, whatever its
		// locale.
		while (iterator.hasNext()) {
			clMessage = ( Message ) iterator.next();
			if (clMessage.getMessageIdentifier().equals(messageIdentifier)) {
				return clMessage;
			}
		}
		
		// If nothing was found, we have to return null.
		return null;
	}
	
	/**
	 * This function returns a list of message beans (com.kd.kineticSurvey.beans.Message). 
	 * It uses the method loadMessages() from the class com.kd.kineticSurvey.impl.RemedyHandler to 
	 * get the messages the first time it is called, and keeps them in the list "messages".
	 * 
	 * @return A list of com.kd.kineticSurvey.beans.Message.
	 */
	private static List getMessages() throws Exception {
		
		// If we do not have the pointer for the message list, then we need to get it (get the messages),
		// and set it. This should only have to happen the first time the function is called (or any 
		// time after the application is re-started).
		if ( messages == null ) {
			
			// Any load failure is wrapped, and messages stays null, so the next call tries the
			// load again.
			try {
			
				// Load the messages from the server.
				initialize();
				
			} catch (Exception e) {
				throw new Exception( "There was a problem retrieving messages from the server", e );
			}
			
		}
		
		// Return the list of messages.
		return messages;
	}
	
	
	/**
	 * This function sets the list of messages ("messages").
	 * 
	 * @param messages New list of messages.
	 */
	private static void setMessages(List messages) {
		MessageHandler.messages = messages;
	}
	
	/**
	 * This method takes a messageInfo object and puts it into the session which
	 * can be retrieved by the receiving page.
	 * 
	 * @param dispatcherWithURL The requestDispatcher the request is forwarded to.
	 * @param request Stores the information relating to the servlet object.
	 * @param response The response for the client request.
	 * @param messageInfo A common messageInfo object.
	 * @throws Exception If any issues arise while sending the messages, the exception is thrown.
	 */
	public static void sendMessage(
			RequestDispatcher	dispatcherWithURL,
			HttpServletRequest	request,
			HttpServletResponse response,
			Message		messageInfo ) 
	throws Exception {
		
		// The session is obtained before forwarding so the receiving page can read messageInfo; a
		// null message leaves any earlier messageInfo attribute in place.
		HttpSession session = Session.validateSession(request, response);
		
		if (messageInfo != null) {
			session.setAttribute("messageInfo", messageInfo);
		}
		
		dispatcherWithURL.forward(request, response);
		
	}		
	
	/**
	 * This function is used to load messages from the server into a List 
	 * of messages.
	 */
	public static void initialize() throws Exception {
		
		// The list is built completely before it is published through setMessages, so readers
		// never see a half-filled list. A null result from loadMessages publishes an empty list,
		// which is not reloaded later.
		List messages                           = new Vector();
		java.util.List messageSimpleEntries     = RemedyHandler.loadMessages();
		Iterator it              = null;
		
		if( messageSimpleEntries != null ) {
			
			it = messageSimpleEntries.iterator();
			SimpleEntry messageEntry      = null;
			Message newMessage = null;
			
			while( it.hasNext() ) {
				messageEntry 		     = ( SimpleEntry ) it.next();   
				newMessage 	             = new Message();
				newMessage.setLocale( messageEntry.getEntryFieldValue("160") );
				newMessage.setMessageIdentifier( messageEntry.getEntryFieldValue("700002315") );
				newMessage.setMessageText( messageEntry.getEntryFieldValue("700002319") );
				newMessage.setMessageTextStyle( messageEntry.getEntryFieldValue("700002309") );
				newMessage.setPageBackgroundColor( messageEntry.getEntryFieldValue("700002297") );
				newMessage.setPageBackgroundImage( messageEntry.getEntryFieldValue("700002329") );
				newMessage.setPageName( messageEntry.getEntryFieldValue("700002323") );
				newMessage.setPageStylesheet( messageEntry.getEntryFieldValue("700002334") );
				newMessage.setHeaderFile( messageEntry.getEntryFieldValue("700002342") );
				messages.add( newMessage );
			} // while it.hasNext
			
		}		
		if( logger.isDebugEnabled() ) {
			logger.debug("Initalized web user messages.  Found " + messages.size() + " entries.");
		}
		
		setMessages( messages );
	}

}
