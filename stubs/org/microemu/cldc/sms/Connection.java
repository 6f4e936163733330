/*
 * Stand-in for the phone's text messaging, for tests and runs on this machine only. MicroEmulator
 * opens sms:// addresses through a class of exactly this name, and the one in microemu-jsr-120
 * returns no message. This one, first on the classpath, returns a text message and, on send,
 * prints the number and the text.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

	private String address;

	public javax.microedition.io.Connection open(String name) {
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		return newMessage(type, this.address);
	}

	/**
	 * Every type gives a text message here, unlike JSR 120, where BINARY_MESSAGE gives a binary
	 * message.
	 */
	public Message newMessage(String type, String address) {
		Text message = new Text();
		message.setAddress(address);
		return message;
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("This phone only sends text messages.");
	}

	public void send(Message message) {
		System.out.println("SMS to " + message.getAddress().substring("sms://".length()) + ": " + ((TextMessage) message).getPayloadText());
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}

	private static class Text implements TextMessage {

		private String address;
		private String text;

		public String getAddress() {
			return this.address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return this.text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
