// Stand-in for the Authorize.Net payment client: no gateway is connected, every request is answered unpaid.
package net.authorize.generated;

import java.util.ArrayList;
import java.util.List;

public class MessagesType {

	protected MessageTypeEnum resultCode;
	protected List<MessagesType.Message> message = new ArrayList<MessagesType.Message>();

	public MessageTypeEnum getResultCode() {
		return resultCode;
	}

	public void setResultCode(MessageTypeEnum resultCode) {
		this.resultCode = resultCode;
	}

	public List<MessagesType.Message> getMessage() {
		return message;
	}

	public static class Message {

		protected String code;
		protected String text;

		/**
		 * This constructor exists only in the stub; the SDK's Message uses setters.
		 */
		public Message(String code, String text) {
			this.code = code;
			this.text = text;
		}

		public String getCode() {
			return code;
		}

		public String getText() {
			return text;
		}
	}
}
