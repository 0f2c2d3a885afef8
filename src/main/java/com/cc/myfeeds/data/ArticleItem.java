/*
 * Holds one parsed article as a serializable bean. Setters fill in the title, URL, date, author,
 * body and an optional thumbnail. Photos and videos have no setters and are added through the
 * lists the getters hand out.
 */
package com.cc.myfeeds.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One article of a feed, with the photos and videos found in it.
 */
public class ArticleItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Text fields start as empty strings rather than null, so a getter called before its setter
	 * returns an empty string; thumbnailUrl is the one text field left null.
	 */
	private String title = "";
	private String url = "";
	/**
	 * No default is given, so the date reads 0 until setDate is called.
	 */
	private long date;
	private String author = "";
	private String body = "";
	private String thumbnailUrl;
	private boolean hasScrapedImage;
	private boolean clean;
	/**
	 * Both lists are created with the object and never replaced, so getPhotos and getVideos never
	 * return null.
	 */
	private ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();
	private ArrayList<VideoItem> videos = new ArrayList<VideoItem>();

	public ArticleItem(){}

	public void setTitle(String title){
		this.title = title;
	}

	public String getTitle(){
		return title;
	}

	public void setUrl(String url){
		this.url = url;
	}

	public String getUrl(){
		return url;
	}

	public void setDate(long date){
		this.date = date;
	}

	public long getDate(){
		return date;
	}

	public void setAuthor(String author){
		this.author = author;
	}

	public String getAuthor(){
		return author;
	}

	public void setBody(String body){
		this.body = body;
	}

	public String getBody(){
		return body;
	}

	/**
	 * Stays null unless a photo was found, so the article is stored without a thumbnail.
	 */
	public void setThumbnailUrl(String thumbnailUrl){
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getThumbnailUrl(){
		return thumbnailUrl;
	}

	public void setHasScrapedImage(boolean hasScrapedImage){
		this.hasScrapedImage = hasScrapedImage;
	}

	public void setClean(boolean clean){
		this.clean = clean;
	}

	/**
	 * Returns the live list rather than a copy, so anything a caller adds becomes part of this
	 * article.
	 */
	public ArrayList<PhotoItem> getPhotos(){
		return photos;
	}

	public ArrayList<VideoItem> getVideos(){
		return videos;
	}
}
