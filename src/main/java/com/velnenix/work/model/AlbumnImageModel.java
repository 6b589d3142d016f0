/*
 * Pairs an image URL with a selection flag; the URL is fixed at construction while the flag can be
 * changed later.
 */
package com.velnenix.work.model;

public class AlbumnImageModel {

	private boolean select;
	private String url;

	public AlbumnImageModel(boolean select, String url) {
		this.select = select;
		this.url = url;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}

	public String getUrl() {
		return url;
	}
}
