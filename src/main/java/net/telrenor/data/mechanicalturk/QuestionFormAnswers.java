/*
 * Parses an XML document of answers into a list of Answer objects, either through the String
 * constructor or by calling readXml on an existing instance.
 */
package net.telrenor.data.mechanicalturk;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.ArrayList;
import java.util.List;

public class QuestionFormAnswers {
	
	private List<Answer> answers;
	
	public QuestionFormAnswers() {}
	
	public QuestionFormAnswers(String xml) {
		readXml(xml);
	}

	public List<Answer> getAnswers() {
		return answers;
	}

	public void setAnswers(List<Answer> answers) {
		this.answers = answers;
	}

	public void readXml(String xml) {
		XStream xstream = new XStream(new DomDriver());
		QuestionFormAnswers qfa = null;

		// Starts from a deny-all type policy and then admits only null, primitives and the four
		// listed classes, so XML that names any other type makes fromXML throw instead of building
		// that type.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { QuestionFormAnswers.class, Answer.class, String.class, ArrayList.class });

		// aliases for fields we want from the xml
		xstream.alias("QuestionFormAnswers", QuestionFormAnswers.class);
		xstream.alias("Answer", Answer.class);
		// Repeated Answer elements directly under the root are gathered into the answers list
		// without a wrapping element.
		xstream.addImplicitCollection(QuestionFormAnswers.class, "answers", Answer.class);
    	xstream.aliasField("QuestionIdentifier", Answer.class, "questionIdentifier");
    	xstream.aliasField("FreeText", Answer.class, "freeText");

    	// Parsing yields a separate instance; only its answers list is copied into this one,
    	// replacing any earlier list.
    	qfa = (QuestionFormAnswers) xstream.fromXML(xml);
    	
    	answers = qfa.getAnswers();
	}
}
