/*
 * Sends one plain-text e-mail at a time over SMTP with Commons Email, using the server, port,
 * sender and credentials taken from the "email" application handle. sendMail turns each address
 * into an InternetAddress, sets all of them as To recipients, and returns 1 when the send
 * completes or 0 when Commons Email or address parsing fails.
 */
package com.talromex.eap.communication.email;

import com.talromex.eap.core.app.AppHandle;
import com.talromex.eap.log.ServiceLog;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;

/**
 * Sends mail through a SimpleEmail configured from the "email" application settings.
 */
public class EMailSender{

	/**
	 * These are read once at class load from email.xml.
	 */
	private static String MAIL_SERVER_HOST = AppHandle.getHandle("email").getProperty("MAIL_SERVER_HOST", "");
	private static String MAIL_SERVER_PORT = AppHandle.getHandle("email").getProperty("MAIL_SERVER_PORT", "");
	private static String MAIL_SEND_ADDRESS = AppHandle.getHandle("email").getProperty("MAIL_SEND_ADDRESS", "");
	private static String MAIL_SEND_USER = AppHandle.getHandle("email").getProperty("MAIL_SEND_USER", "");
	private static String MAIL_SEND_PWD = AppHandle.getHandle("email").getProperty("MAIL_SEND_PWD", "");
	
	/**
	 * Each send builds its own SimpleEmail, since one can be sent only once; an empty or
	 * non-numeric port makes Integer.valueOf throw.
	 */
	public int sendMail(String[] sendAddress, String title, String content) {
		Email email = new SimpleEmail();
		email.setHostName(MAIL_SERVER_HOST);
		// This runs before the try block, so a NumberFormatException from a bad port reaches the
		// caller instead of producing 0.
		email.setSmtpPort(Integer.valueOf(MAIL_SERVER_PORT));
		email.setAuthenticator(new DefaultAuthenticator(MAIL_SEND_USER, MAIL_SEND_PWD));
		email.setCharset("UTF-8");
		try{
			email.setFrom(MAIL_SEND_ADDRESS);
			email.setSubject(title);
			email.setMsg(content);
			
			List reciverList=new ArrayList<InternetAddress>();
			InternetAddress recvAddress = null;
			for(String s:sendAddress){
				// A malformed address throws AddressException here, before anything is sent, and
				// the method then returns 0.
				recvAddress = new InternetAddress(s);  
				reciverList.add(recvAddress);  
				ServiceLog.error("添加接收人["+ s + "]。");
			}
			email.setTo(reciverList);
			
			// send does not return until the SMTP exchange has finished, and any failure comes
			// back as an EmailException.
			email.send();
			return 1;
		}
		catch (EmailException ex)
		{
			ServiceLog.error("发送邮件["+ title + "]失败。");
			ServiceLog.error(ex);
			return 0;
		}
		catch (AddressException ex) {
			ServiceLog.error("发送邮件["+ title + "]失败。");
			ServiceLog.error(ex);
			return 0;
		}
	}

}
