/*
 * Describes one block of text placed on a flyer page: position offsets, colour, font, font size,
 * alignment, page and content, linked to its owning NewFlyerInfo. Content is stored with carriage
 * returns removed and can be read back split into lines. The constructors layer optional settings
 * over defaults of black, size 14, alignment 0 and page 0.
 */
package net.telrenor.data.pdf;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import net.rws.common.annotations.GenericConfig;
import net.rws.common.annotations.Style;
import net.rws.common.data.DBObject;

@Entity
public class Text implements DBObject {
	
	public static String BLACK = "black";
	public static String WHITE = "white";
	/**
	 * getColorOptions returns this array, and the Style annotation on color names that method as
	 * its options source.
	 */
	public static String[] COLORS = {BLACK,WHITE};
	
	@Id
	@GeneratedValue
	private long id;
	
	private String name;
	private float horizontalOffset;
	private float verticalOffset;
	@Style(htmlType="select", optionsMethod="getColorOptions")
	private String color = BLACK;
	private int fontSize = 14;
	@GenericConfig(required=false)
	private String font;
	/**
	 * The column holds up to 300 characters of content.
	 */
	@Column(length=300)
	private String content;
	private int alignment = 0;
	
	@ManyToOne(targetEntity= NewFlyerInfo.class)
	@JoinColumn(name="flyerInfo")
	@GenericConfig(editableRoles={})
	private NewFlyerInfo flyerInfo;
	
	private int page;
	
	public Text() {
		super();
		setPage(0);
	}
	
	public Text(float horizontalOffset, float verticalOffset){
		this();
		setHorizontalOffset(horizontalOffset);
		setVerticalOffset(verticalOffset);
	}
	
	/**
	 * Leaves alignment at its default of 0; use the six-argument form to set it.
	 */
	public Text(float horizontalOffset, float verticalOffset, String color, String font, int fontSize){
		this(horizontalOffset,verticalOffset);
		setColor(color);
		setFont(font);
		setFontSize(fontSize);
	}
	
	public Text(float horizontalOffset, float verticalOffset, String color, String font, int fontSize, int alignment){
		this(horizontalOffset,verticalOffset);
		setColor(color);
		setFont(font);
		setFontSize(fontSize);
		setAlignment(alignment);
	}
	
	public Text(float horizontalOffset, float verticalOffset, String color, String font, int fontSize, int alignment, int page){
		this(horizontalOffset,verticalOffset,color,font,fontSize,alignment);
		setPage(page);
	}
	
	/**
	 * Field initializers still run first, so the color and fontSize defaults apply before they are
	 * overwritten; id and flyerInfo are not copied.
	 */
	public Text(Text text){
		setAlignment(text.getAlignment());
		setColor(text.getColor());
		setContent(text.getContent());
		setFont(text.getFont());
		setFontSize(text.getFontSize());
		setHorizontalOffset(text.getHorizontalOffset());
		setName(text.getName());
		setVerticalOffset(text.getVerticalOffset());
		setPage(text.getPage());
	}
	
	public Text(Text text, NewFlyerInfo flyerInfo) {
		this(text);
		setFlyerInfo(flyerInfo);
	}
	
	public String[] getColorOptions() {
		return COLORS;
	}
	
	public float getHorizontalOffset() {
		return horizontalOffset;
	}
	public void setHorizontalOffset(float horizontalOffset) {
		this.horizontalOffset = horizontalOffset;
	}
	public float getVerticalOffset() {
		return verticalOffset;
	}
	public void setVerticalOffset(float verticalOffset) {
		this.verticalOffset = verticalOffset;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public int getFontSize() {
		return fontSize;
	}
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}
	public String getFont() {
		return font;
	}
	public void setFont(String font) {
		this.font = font;
	}
	public String getContent() {
		return content;
	}
	public String[] getSeparatedContent() {
		// Because setContent strips carriage returns, "a\r\nb" is stored as "a\nb" and splits into
		// two lines; String.split drops trailing empty strings, so "a\n" gives one element.
		return this.content.split("\n");
	}
	
	public void setContent(String content) {
		// Removing \r makes CRLF line endings match the \n split used by getSeparatedContent; null
		// is kept as null.
		if (content != null)
			this.content = content.replace("\r","");
		else
			this.content = content;
	}
	
	public int getAlignment() {
		return alignment;
	}

	@Override
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public NewFlyerInfo getFlyerInfo() {
		return flyerInfo;
	}

	public void setFlyerInfo(NewFlyerInfo flyerInfo) {
		this.flyerInfo = flyerInfo;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

}
