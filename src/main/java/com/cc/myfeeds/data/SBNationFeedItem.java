/*
 * Immutable catalogue entry whose meaning depends on its type. The constructor takes all five
 * values and the getters only read them back.
 */
package com.cc.myfeeds.data;

import java.io.Serializable;

/**
 * One entry of a bundled feeds catalogue: a header of one of three levels, or a feed with two
 * lines of text, a logo and the URL of its RSS.
 */
public class SBNationFeedItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Nothing here ties which fields are filled to the type, so a header entry carries whatever
	 * text2, logo and URL the caller passed, nulls included.
	 */
	public enum ENTRY_TYPE { HEADER_ONE, HEADER_TWO, HEADER_THREE, FEED };

	private ENTRY_TYPE type;
	private String text1;
	private String text2;
	private String logoUrl;
	private String url;

	public SBNationFeedItem(ENTRY_TYPE type, String text1, String text2, String logoUrl, String url){
		this.type = type;
		this.text1 = text1;
		this.text2 = text2;
		this.logoUrl = logoUrl;
		this.url = url;
	}

	public ENTRY_TYPE getType(){
		return type;
	}

	public String getText1(){
		return text1;
	}

	public String getText2(){
		return text2;
	}

	public String getLogoUrl(){
		return logoUrl;
	}

	public String getUrl(){
		return url;
	}
}
