/*
 * Holds the size, type and text styling of one template element as a serializable bean. Each
 * setter stores its argument unchanged, and each getter returns it without validation or
 * conversion.
 */
package com.xm.RP.web.vo;

import java.io.Serializable;

/**
 * @Title: Detail.java
 * @Description:用于记录模板元素的详细信息
 */
public class Detail implements Serializable {
	/**
	 * Kept fixed, so adding or removing fields does not reject older serialized instances; the
	 * field names are part of the serialized form.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Boxed Integer fields stay null until set, so callers that unbox a getter result must handle
	 * null.
	 */
	private Integer ElementType;
	private Integer EleWidth;
	private Integer EleHeight;
	private Integer TextSize;
	private Integer HorizontalAlign;
	/**
	 * The start point, colour and font are held as free-form strings, and no format is checked
	 * here.
	 */
	private String EleStartPoint;
	private String TextColor;
	private String TextFont;

	public Integer getElementType() {
		return ElementType;
	}

	public void setElementType(Integer elementType) {
		this.ElementType = elementType;
	}

	public Integer getEleWidth() {
		return EleWidth;
	}

	public void setEleWidth(Integer eleWidth) {
		this.EleWidth = eleWidth;
	}

	public Integer getEleHeight() {
		return EleHeight;
	}

	public void setEleHeight(Integer eleHeight) {
		this.EleHeight = eleHeight;
	}

	public Integer getTextSize() {
		return TextSize;
	}

	public void setTextSize(Integer textSize) {
		this.TextSize = textSize;
	}

	public Integer getHorizontalAlign() {
		return HorizontalAlign;
	}

	public void setHorizontalAlign(Integer horizontalAlign) {
		this.HorizontalAlign = horizontalAlign;
	}

	public String getEleStartPoint() {
		return EleStartPoint;
	}

	public void setEleStartPoint(String eleStartPoint) {
		this.EleStartPoint = eleStartPoint;
	}

	public String getTextColor() {
		return TextColor;
	}

	public void setTextColor(String textColor) {
		this.TextColor = textColor;
	}

	public String getTextFont() {
		return TextFont;
	}

	public void setTextFont(String textFont) {
		this.TextFont = textFont;
	}

}
