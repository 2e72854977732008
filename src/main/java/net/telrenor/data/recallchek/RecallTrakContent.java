/*
 * Stores a map of text blocks keyed by content type plus a number, each value up to MAX_LENGTH
 * characters. ContentType lists the key prefixes and converts to and from display names, and
 * getContentKey joins a prefix and an index into a key.
 */
package net.telrenor.data.recallchek;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.CollectionOfElements;

@Entity
@Table(name="recalltrakcontent")
public class RecallTrakContent {
	public static final int MAX_LENGTH = 50000;
	
	@Id @GeneratedValue
	private long id;
	
	@CollectionOfElements(fetch=FetchType.LAZY)
	@Column(name="element", length=MAX_LENGTH)
	private Map<String, String> content;
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}


	public void setContent(Map<String, String> content) {
		this.content = content;
	}

	public Map<String, String> getContent() {
		if(content == null){
			content = new HashMap<String, String>();
		}
		return content;
	}
	
	//Enumerate all the different types (the part before the index in the content map)
	public static enum ContentType{
		Add, General_Content, Maintenance_Minute, New_Recalls;
		
		public String asString(){
			return this.toString().replace("_", " ");
		}
		
		/**
		 * Inverse of asString: "General Content" becomes General_Content; a name matching no
		 * constant makes valueOf throw IllegalArgumentException.
		 */
		public static ContentType stringToEnum(String enumString){
			return ContentType.valueOf(enumString.replace(" ", "_"));
		}
		
		public boolean requiresMonth(){
			switch(this){
				case General_Content:
				case Maintenance_Minute:
					return true;
				default:
					return false;
			}
		}
		
		/**
		 * Every type falls to the default branch, so this returns false for all four.
		 */
		public boolean requiresIndex(){
			switch(this){
				default:
					return false;
			}
		}
	};
	
	/**
	 * Uses the enum name, not asString, so General_Content with index 3 gives "General_Content3".
	 */
	public static String getContentKey(ContentType contentType, int index){
		return contentType.toString()+index;
	}
	
}
