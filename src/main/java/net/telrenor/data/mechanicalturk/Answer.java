/*
 * Holds one parsed answer: the identifier of the question it answers and its free-text reply, both
 * as plain strings.
 */
package net.telrenor.data.mechanicalturk;

public class Answer {

	private String questionIdentifier;
	private String freeText;
	
	public String getQuestionIdentifier() {
		return questionIdentifier;
	}
	public void setQuestionIdentifier(String questionIdentifier) {
		this.questionIdentifier = questionIdentifier;
	}
	public String getFreeText() {
		return freeText;
	}
	public void setFreeText(String freeText) {
		this.freeText = freeText;
	}

}
