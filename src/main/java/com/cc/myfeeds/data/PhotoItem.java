/*
 * Serializable holder for one photo's URL, credit and caption, each starting as an empty string
 * and set through the constructor or its setters.
 */
package com.cc.myfeeds.data;

import java.io.Serializable;

/**
 * Generic PhotoItem implementation holding a photo's URL, credit and caption.
 */
public class PhotoItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Fields default to empty so the no-argument constructor yields non-null values; a setter
	 * given null stores null.
	 */
	private String url = "";
	private String credit = "";
	private String caption = "";
	
	public PhotoItem(){}
	
	public PhotoItem(String url, String credit, String caption){
		setUrl(url);
		setCredit(credit);
		setCaption(caption);
	}

	public void setUrl(String url){
		this.url = url;
	}
	
	public String getUrl(){
		return url;
	}

	public void setCredit(String credit){
		this.credit = credit;
	}
	
	public String getCredit(){
		return credit;
	}
	
	public void setCaption(String caption){
		this.caption = caption;
	}
	
	public String getCaption(){
		return caption;
	}
}
