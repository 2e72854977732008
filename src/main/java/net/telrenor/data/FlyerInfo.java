/*
 * Holds the layout settings for a flyer: logo, header and footer offsets, header and footer
 * colors, a maximum logo width and height, a header font size and a font name. The four
 * constructors differ only in how many of these the caller supplies; those that omit the logo
 * limits fall back to 240 by 100, the header font size stays 14 unless the longest constructor
 * sets it, and the font stays null unless the font-taking constructor or setFont sets it. Every
 * setter stores the value as given without range checks.
 */
package net.telrenor.data;

import java.awt.Color;

public class FlyerInfo
{
	private String displayName;
	private float logoHorizontalOffset;
	private float logoVerticalOffset;
	private float headerHorizontalOffset;
	private float headerVerticalOffset;
	private Color headerColor;
	private float footerHorizontalOffset;
	private float footerVerticalOffset;
	private Color footerColor;
	private float maxLogoWidth;
	private float maxLogoHeight;
	/**
	 * A field initializer, so the value is in place before any constructor body runs and survives
	 * every constructor except the twelve-argument one.
	 */
	private int headerFontSize = 14;
	/**
	 * No default; only the ten-argument constructor ending in a font name, or setFont, fills it.
	 */
	private String font;
	
	// Constants
	private static final float MAX_LOGO_WIDTH = 240;
	/**
	 * Together with MAX_LOGO_WIDTH, this is the logo size the nine- and ten-argument constructors
	 * apply.
	 */
	private static final float MAX_LOGO_HEIGHT = 100;
		
	/**
	 * Base form: every offset and color comes from the caller, the logo limits from the constants,
	 * and the font is left null.
	 */
	public FlyerInfo(String displayName, float logoHorizontalOffset, float logoVerticalOffset, 
					float headerHorizontalOffset, float headerVerticalOffset, Color headerColor, 
					float footerHorizontalOffset, float footerVerticalOffset, Color footerColor)
	{
		this.setDisplayName(displayName);
		this.setLogoHorizontalOffset(logoHorizontalOffset);
		this.setLogoVerticalOffset(logoVerticalOffset);
		this.setHeaderHorizontalOffset(headerHorizontalOffset);
		this.setHeaderVerticalOffset(headerVerticalOffset);
		this.setHeaderColor(headerColor);
		this.setFooterHorizontalOffset(footerHorizontalOffset);
		this.setFooterVerticalOffset(footerVerticalOffset);
		this.setFooterColor(footerColor);
		this.setMaxLogoWidth(MAX_LOGO_WIDTH);
		this.setMaxLogoHeight(MAX_LOGO_HEIGHT);
	}
	
	/**
	 * Repeats the base constructor's assignments rather than calling it, so any change to the base
	 * setup must be copied here too.
	 */
	public FlyerInfo(String displayName, float logoHorizontalOffset, float logoVerticalOffset, 
			float headerHorizontalOffset, float headerVerticalOffset, Color headerColor, 
			float footerHorizontalOffset, float footerVerticalOffset, Color footerColor, String font)
	{
		this.setDisplayName(displayName);
		this.setLogoHorizontalOffset(logoHorizontalOffset);
		this.setLogoVerticalOffset(logoVerticalOffset);
		this.setHeaderHorizontalOffset(headerHorizontalOffset);
		this.setHeaderVerticalOffset(headerVerticalOffset);
		this.setHeaderColor(headerColor);
		this.setFooterHorizontalOffset(footerHorizontalOffset);
		this.setFooterVerticalOffset(footerVerticalOffset);
		this.setFooterColor(footerColor);
		this.setMaxLogoWidth(MAX_LOGO_WIDTH);
		this.setMaxLogoHeight(MAX_LOGO_HEIGHT);
		this.setFont(font);
	}
	
	/**
	 * Delegates to the base constructor, then overwrites its 240 by 100 defaults with the caller's
	 * limits; the font stays null.
	 */
	public FlyerInfo(String displayName, float logoHorizontalOffset, float logoVerticalOffset, 
			float headerHorizontalOffset, float headerVerticalOffset, Color headerColor, 
			float footerHorizontalOffset, float footerVerticalOffset, Color footerColor,
			float maxLogoWidth, float maxLogoHeight)
	{
		this(displayName, logoHorizontalOffset, logoVerticalOffset, headerHorizontalOffset, 
			headerVerticalOffset, headerColor, footerHorizontalOffset, footerVerticalOffset, footerColor);
		this.setMaxLogoWidth(maxLogoWidth);
		this.setMaxLogoHeight(maxLogoHeight);
	}
	
	/**
	 * Chains through the eleven-argument form, so the font size passed here replaces the 14
	 * default last, e.g. 18 makes getHeaderFontSize() return 18.
	 */
	public FlyerInfo(String displayName, float logoHorizontalOffset, float logoVerticalOffset, 
			float headerHorizontalOffset, float headerVerticalOffset, Color headerColor, 
			float footerHorizontalOffset, float footerVerticalOffset, Color footerColor,
			float maxLogoWidth, float maxLogoHeight, int headerFontSize)
	{
		this(displayName, logoHorizontalOffset, logoVerticalOffset, headerHorizontalOffset, 
			headerVerticalOffset, headerColor, footerHorizontalOffset, footerVerticalOffset, footerColor,
			maxLogoWidth, maxLogoHeight);
		this.setHeaderFontSize(headerFontSize);
	}

	public void setLogoHorizontalOffset(float logoHorizontalOffset) {
		this.logoHorizontalOffset = logoHorizontalOffset;
	}

	public float getLogoHorizontalOffset() {
		return logoHorizontalOffset;
	}

	public void setLogoVerticalOffset(float logoVerticalOffset) {
		this.logoVerticalOffset = logoVerticalOffset;
	}

	public float getLogoVerticalOffset() {
		return logoVerticalOffset;
	}

	public void setFooterHorizontalOffset(float footerHorizontalOffset) {
		this.footerHorizontalOffset = footerHorizontalOffset;
	}

	public float getFooterHorizontalOffset() {
		return footerHorizontalOffset;
	}

	public void setFooterVerticalOffset(float footerVerticalOffset) {
		this.footerVerticalOffset = footerVerticalOffset;
	}

	public float getFooterVerticalOffset() {
		return footerVerticalOffset;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setHeaderHorizontalOffset(float headerHorizontalOffset) {
		this.headerHorizontalOffset = headerHorizontalOffset;
	}

	public float getHeaderHorizontalOffset() {
		return headerHorizontalOffset;
	}

	public void setHeaderVerticalOffset(float headerVerticalOffset) {
		this.headerVerticalOffset = headerVerticalOffset;
	}

	public float getHeaderVerticalOffset() {
		return headerVerticalOffset;
	}

	/**
	 * Keeps the caller's Color reference; nothing in this class checks for null.
	 */
	public void setHeaderColor(Color headerColor) {
		this.headerColor = headerColor;
	}

	public Color getHeaderColor() {
		return headerColor;
	}

	public void setFooterColor(Color footerColor) {
		this.footerColor = footerColor;
	}

	public Color getFooterColor() {
		return footerColor;
	}

	/**
	 * Accepts any float, including zero or negatives, with no check against the constants.
	 */
	public void setMaxLogoWidth(float maxLogoWidth) {
		this.maxLogoWidth = maxLogoWidth;
	}

	public float getMaxLogoWidth() {
		return maxLogoWidth;
	}

	public void setMaxLogoHeight(float maxLogoHeight) {
		this.maxLogoHeight = maxLogoHeight;
	}

	public float getMaxLogoHeight() {
		return maxLogoHeight;
	}

	public void setHeaderFontSize(int headerFontSize) {
		this.headerFontSize = headerFontSize;
	}

	public int getHeaderFontSize() {
		return headerFontSize;
	}

	public String getFont() {
		return font;
	}

	public void setFont(String font) {
		this.font = font;
	}
}
