/*
 * Immutable value object for one feed the user can subscribe to. The constructor sets all four
 * fields once and the getters only read them back. It is Serializable so instances can be written
 * with Java serialization.
 */
package com.cc.myfeeds.data;

import java.io.Serializable;

/**
 * A feed the user can subscribe to: its title, description, thumbnail and the URL of its RSS.
 */
public class FeedItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String description;
	private String thumbnailUrl;
	private String url;

	/**
	 * No argument is checked, so any field may be null and its getter returns it exactly as given.
	 */
	public FeedItem(String title, String description, String thumbnailUrl, String url){
		this.title = title;
		this.description = description;
		this.thumbnailUrl = thumbnailUrl;
		this.url = url;
	}

	public String getTitle(){
		return title;
	}

	public String getDescription(){
		return description;
	}

	public String getThumbnailUrl(){
		return thumbnailUrl;
	}

	public String getUrl(){
		return url;
	}
}
