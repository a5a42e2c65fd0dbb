/*
 * Mutable holder for a signature's entry index, empty-field index, page and widget rectangle
 * (width, height, x and y offset). setAppearance copies the rectangle from a TElPDFSignatureInfo
 * and setInfos from a TElPDFSignature's widget properties; neither one changes the page or the
 * indexes.
 */
package com.ellazo.eds;

import secureblackbox.PDF.TElPDFSignature;
import secureblackbox.PDF.TElPDFSignatureInfo;
import secureblackbox.PDF.TElPDFSignatureWidgetProps;

public class SignatureInfo {
	private int signEntryIdx;
	private int emptyFieldIdx;
	private int Page;
	private int width;
	private int height;
	private int offsetX;
	private int offsetY;
	
	public void setAppearance(TElPDFSignatureInfo info) {
		this.setWidth(info.getWidth());
		this.setHeight(info.getHeight());
		this.setOffsetX(info.getOffsetX());
		this.setOffsetY(info.getOffsetY()); 
	}
	
	public void setInfos(TElPDFSignature sign) {
		TElPDFSignatureWidgetProps pro = sign.getWidgetProps();
		this.setWidth(pro.getWidth());
		this.setHeight(pro.getHeight());
		this.setOffsetX(pro.getOffsetX());
		this.setOffsetY(pro.getOffsetY());
	}
	
	
	/**
	 * Zeroes the entry index and the rectangle but leaves Page and emptyFieldIdx as they were.
	 */
	public void clear() {
		this.signEntryIdx = 0;
		this.width = 0;
		this.height = 0;
		this.offsetX = 0;
		this.offsetY = 0;
	}

	public int getSignEntryIdx() {
		return signEntryIdx;
	}

	public void setSignEntryIdx(int selectIdx) {
		this.signEntryIdx = selectIdx;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	public int getPage() {
		return Page;
	}

	public void setPage(int page) {
		Page = page;
	}

	public int getEmptyFieldIdx() {
		return emptyFieldIdx;
	}

	public void setEmptyFieldIdx(int emptyFieldIdx) {
		this.emptyFieldIdx = emptyFieldIdx;
	}
	
	
}
