/*
 * Mutable bean for one video, with a page URL and a thumbnail URL that both start as empty
 * strings.
 */
package com.cc.myfeeds.data;

import java.io.Serializable;

/**
 * A video found in a feed item: the page that plays it and its thumbnail.
 */
public class VideoItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The empty-string defaults mean getUrl returns null only after null has been set explicitly.
	 */
	private String url = "";
	private String thumbnailUrl = "";

	public VideoItem(){}

	public void setUrl(String url){
		this.url = url;
	}

	public String getUrl(){
		return url;
	}

	public void setThumbnailUrl(String thumbnailUrl){
		this.thumbnailUrl = thumbnailUrl;
	}
}
