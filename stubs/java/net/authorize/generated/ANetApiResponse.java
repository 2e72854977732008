// Stand-in for the Authorize.Net payment client: no gateway is connected, every request is answered unpaid.
package net.authorize.generated;

public class ANetApiResponse {

	protected MessagesType messages;

	public MessagesType getMessages() {
		return messages;
	}

	public void setMessages(MessagesType messages) {
		this.messages = messages;
	}
}
