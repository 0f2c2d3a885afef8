/*
 * Turns JSON text from feed services into the app's data objects and adds them to lists the caller
 * supplies. The parse methods return false instead of throwing when parsing fails. Items added
 * before the failure stay in the list. parseFeedsFeed and parseArticlesFeed clear their list
 * first; the other two only append. Article parsing is the most involved: for each entry it picks
 * photos from the media groups, makes relative image sources absolute against the feed's link, and
 * can scrape an image or clean the body. It keeps only entries that end up with a URL, a body and
 * a title.
 */
package com.cc.myfeeds.utils;

import android.text.TextUtils;

import com.cc.myfeeds.data.ArticleItem;
import com.cc.myfeeds.data.FeedItem;
import com.cc.myfeeds.data.PhotoItem;
import com.cc.myfeeds.data.SBNationFeedItem;
import com.cc.myfeeds.data.VideoItem;
import com.jimplush.goose.Article;
import com.jimplush.goose.Configuration;
import com.jimplush.goose.ContentExtractor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parsers {
	
	/**
	 * A missing key such as "feed_icon" or "rss_url" throws, which ends the whole parse with
	 * false. For example, publication "Times" with section "Sports" gives the name "Times -
	 * Sports", while a section named "times" keeps just "Times".
	 */
	public static boolean parsePremiumFeeds(String feed, ArrayList<FeedItem> feeds) {
		boolean ret = true;
		try {
			JSONArray jsonPublications = new JSONArray(feed);
			if (jsonPublications != null) {
				for (int i=0; i < jsonPublications.length(); i++) {
					JSONObject jsonPublication = jsonPublications.getJSONObject(i);
					String name = jsonPublication.getString("feed_title");
					String feedLogoUrl = jsonPublication.getString("feed_icon");
					JSONArray jsonSections = jsonPublication.getJSONArray("sections");
					if (jsonSections != null) {
						for (int j=0; j < jsonSections.length(); j++) {
							JSONObject jsonSection = jsonSections.getJSONObject(j);
							String feedName = name;
							String sectionName = jsonSection.getString("name");
							if (!sectionName.equalsIgnoreCase(name)) {
								feedName = new StringBuilder(name).append(" - ").append(jsonSection.getString("name")).toString();
							}
							String feedUrl = jsonSection.getString("rss_url");
							String feedDescription = jsonSection.getString("description");
							feeds.add(new FeedItem(feedName, feedDescription, feedLogoUrl, feedUrl));
						}
					}
				}
			}
		} catch (JSONException e) {
			ret = false;
			e.printStackTrace();
		} catch (Exception jsone) {
			ret = false;
			jsone.printStackTrace();
		}
				
		return ret;
	}
	
	/**
	 * Maps each entry's "type" case-insensitively to a feed row or one of three header levels.
	 * Header rows carry only text1. Entries of any other type are skipped, but they still need
	 * "type" and "text1" to be present.
	 */
	public static boolean parseSBNationFeeds(String feed, ArrayList<SBNationFeedItem> feeds) {
		boolean ret = true;
		
		try {
			JSONArray jsonArray = new JSONArray(feed);
			if (jsonArray != null) {
				for (int i=0; i < jsonArray.length(); i++) {
					JSONObject jsonPublication = jsonArray.getJSONObject(i);
					String type = jsonPublication.getString("type");
					String text1 = jsonPublication.getString("text1");
					if (type.equalsIgnoreCase("feed")) {
						String text2 = jsonPublication.getString("text2");
						String logo = jsonPublication.getString("logo");
						String url = jsonPublication.getString("url");
						feeds.add(new SBNationFeedItem(SBNationFeedItem.ENTRY_TYPE.FEED, text1, text2, logo, url));
					} else if (type.equalsIgnoreCase("header1")) {
						feeds.add(new SBNationFeedItem(SBNationFeedItem.ENTRY_TYPE.HEADER_ONE, text1, null, null, null));
					} else if (type.equalsIgnoreCase("header2")) {
						feeds.add(new SBNationFeedItem(SBNationFeedItem.ENTRY_TYPE.HEADER_TWO, text1, null, null, null));
					} else if (type.equalsIgnoreCase("header3")) {
						feeds.add(new SBNationFeedItem(SBNationFeedItem.ENTRY_TYPE.HEADER_THREE, text1, null, null, null));
					}
				}
			}
		} catch (JSONException jsone) {
			ret = false;
			jsone.printStackTrace();
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Entries with an empty URL are dropped. Among entries that share a URL, only the first is
	 * kept, because isNewUrl checks each new URL against everything already added.
	 */
	public static boolean parseFeedsFeed(String feed, ArrayList<FeedItem> feeds) {
		boolean ret = true;
		feeds.clear();
		try {
			JSONObject root = new JSONObject(feed);
			JSONObject responseData = root.getJSONObject("responseData");
			JSONArray entries = responseData.getJSONArray("entries");
			for(int i=0; i < entries.length(); i++) {
				JSONObject jsonItem = entries.getJSONObject(i);
				FeedItem f = new FeedItem(JSONUtilities.getStringElement(jsonItem,"title"),
										  JSONUtilities.getStringElement(jsonItem, "contentSnippet"),
										  null,
										  JSONUtilities.getStringElement(jsonItem, "url"));
				if (!TextUtils.isEmpty(f.getUrl())) {
					if (isNewUrl(feeds, f.getUrl())) {
						feeds.add(f);
					}
				}
			}
		} catch (JSONException jsone) {
			ret = false;
			jsone.printStackTrace();
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		}
		return ret;
	}
	
	private static boolean isNewUrl(ArrayList<FeedItem> feeds, String url) {
		boolean ret = true;
		
		for (FeedItem f : feeds) {
			if (f.getUrl().equalsIgnoreCase(url)) {
				ret = false;
				break;
			}
		}
		
		return ret;
	}
	
	public static boolean parseArticlesFeed(String feed, ArrayList<ArticleItem> articleItems, boolean useGoose) {
		// Image fetching is turned off so that extraction works only on the HTML passed in below.
		Configuration gooseConfig = new Configuration();
		gooseConfig.setEnableImageFetching(false);
		ContentExtractor goose = new ContentExtractor(gooseConfig);

		boolean ret = true;
		articleItems.clear();
        try {
	        JSONObject root = new JSONObject(feed);
	        JSONObject responseData = root.getJSONObject("responseData");
	        JSONObject feedItem = responseData.getJSONObject("feed");
	        String feedTitle = feedItem.getString("title");
	        String domain = feedItem.getString("link");
	        JSONArray entries = feedItem.getJSONArray("entries");
	        for (int i=0; i < entries.length(); i++) {
	        	JSONObject jsonItem = entries.getJSONObject(i);
	        	ArticleItem a = new ArticleItem();
	        	a.setTitle(JSONUtilities.getStringElement(jsonItem, "title"));
	        	a.setUrl(JSONUtilities.getStringElement(jsonItem, "link"));
	        	a.setDate(Utils.transformGoogleRssItemDate(jsonItem.getString("publishedDate")));
	        	a.setAuthor(JSONUtilities.getStringElement(jsonItem, "author"));
	        	
	        	// A missing "mediaGroups", "contents" or "width" is swallowed here, so the article
	        	// just goes on with the photos found so far.
	        	try {
	        		JSONArray mediaGroups = jsonItem.getJSONArray("mediaGroups");
	        		boolean foundImage = false;
	        		int maxWidth = 0; 
	        		if (mediaGroups != null) {
	        			// Once a JPEG is found, the outer loop stops after the current media
	        			// group. Later JPEGs are looked at only within that same group.
	        			for (int j=0; j < mediaGroups.length() && !foundImage; j++) {
	        				JSONObject mediaGroup = mediaGroups.getJSONObject(j);
	        				JSONArray contents = mediaGroup.getJSONArray("contents");
	        				if (contents != null) {
	        					for (int k=0; k < contents.length(); k++) {
	        						JSONObject content = contents.getJSONObject(k);
	        						if (content.getString("type").equalsIgnoreCase("image/jpeg")) {
	        							if (!foundImage) {
		        							foundImage = true;
			        						PhotoItem photo = new PhotoItem(content.getString("url"), "Source: " + feedTitle, "");
			        						maxWidth = content.getInt("width");
			        						try {
			        							photo.setCaption(content.optString("description"));
					        					JSONArray credits = mediaGroup.getJSONArray("credits");
					        					if (credits != null && credits.length() > 0) {
					        						JSONObject credit = credits.getJSONObject(0);
					        						photo.setCredit(credit.getString("content"));
					        					}
			        						} catch (Exception e) {}
			        						a.getPhotos().add(photo);
	        							} else {
	        								// Adds a later JPEG only if it is wider than every one
	        								// added before it. For widths 300, 200, 600 the list
	        								// becomes [300, 600]. The first JPEG stays at index 0,
	        								// so the thumbnail below uses it, not the widest.
	        								int width = content.getInt("width");
	        								if (width > maxWidth) {
	        									PhotoItem photo = new PhotoItem(content.getString("url"), "Source: " + feedTitle, "");
	        	        						try {
	        	        							photo.setCaption(content.optString("description"));
	        			        					JSONArray credits = mediaGroup.getJSONArray("credits");
	        			        					if (credits != null && credits.length() > 0) {
	        			        						JSONObject credit = credits.getJSONObject(0);
	        			        						photo.setCredit(credit.getString("content"));
	        			        					}
	        	        						} catch (Exception e) {}
	        	        						a.getPhotos().add(photo);
	        	        						maxWidth = width;
	        								}
	        							}
	        						}
	        					}
	        				}
	        			}
	        		}
	        	} catch (Exception e) {	}
	        	
	        	// A missing "content" throws to the outer catch, which stops the whole parse with
	        	// false.
	        	String body = jsonItem.getString("content");
	        	// lets make sure any img src attributes have the domain prepended, since they rarely do
	        	body = prependDomainToImgAttributeIfNeeded(domain, body);
	        	a.setBody(body);
	        	// Entries without a link are never added to the result.
	        	if (!TextUtils.isEmpty(a.getUrl())) {
	        		
	        		if (a.getPhotos().size() == 0) {
	        			// if there are no photos, let's scrape an image from the article
	        			String photoUrl = scrapeImageUrl(a.getBody(), domain);
	        			if (!TextUtils.isEmpty(photoUrl)) {
	        				a.getPhotos().add(new PhotoItem(photoUrl, "", ""));
	        				a.setHasScrapedImage(true);
	        			}
	        		}
	        		
	        		// With extraction, clean is true only when usable text replaced the body. A
	        		// snippet containing escaped angle brackets is rejected, so the raw HTML body
	        		// stays and clean stays false.
	        		if (useGoose) { 
		        		a.setClean(false);
		        		Article extractedContent = goose.performExtraction(a.getUrl(), body);
		        		if (extractedContent != null && !TextUtils.isEmpty(extractedContent.getCleanedArticleText())) {
		        			a.setBody(extractedContent.getCleanedArticleText());
		        			a.setClean(true);
		        			if (a.getPhotos().size() == 0 && extractedContent.getImageCandidates() != null && extractedContent.getImageCandidates().size() > 0) {
		        				a.getPhotos().add(new PhotoItem(extractedContent.getImageCandidates().get(0), "", ""));
		        			}
		        			
		        			// fall back to the content snippet if the extracted text is too short
		    	            if (a.getBody().length() < 100) {
		    	            	String contentSnippet = jsonItem.getString("contentSnippet");
		    	            	if (!contentSnippet.contains("&lt;") && !contentSnippet.contains("&gt;")) {
		    	            		a.setBody(contentSnippet);
		    	            	}
		    	            }
		        		} else {
	    	            	String contentSnippet = jsonItem.getString("contentSnippet");
	    	            	if (!contentSnippet.contains("&lt;") && !contentSnippet.contains("&gt;")) {
	    	            		a.setBody(contentSnippet);
	    	            		a.setClean(true);
	    	            	}
	    	            }
	        		} else {
	        			a.setClean(true);
	        		}
	        		
	        		// filling in some details of the videoItem for convenience
					if (!TextUtils.isEmpty(a.getBody()) && !TextUtils.isEmpty(a.getTitle())) {
			        	if (a.getUrl().startsWith("http://www.youtube.com")) {
			        		if (a.getPhotos().size() > 0) {
				        		VideoItem video = new VideoItem();
				        		video.setUrl(a.getUrl());
				        		video.setThumbnailUrl(a.getPhotos().get(0).getUrl());
				        		a.getVideos().add(video);
			        		}
			        	}
			        	if (a.getPhotos().size() > 0) {
			        		a.setThumbnailUrl(a.getPhotos().get(0).getUrl());
			        	}
		        		articleItems.add(a);
	        		}
	        	}
	        }
        }catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
        
		return ret;
	}
	
	private static String prependDomainToImgAttributeIfNeeded(String domain, String data) {
		String ret = data;
		
		int imgTagStart = data.indexOf("<img");
		if (imgTagStart != -1) {
			int srcAttrStart = data.indexOf("src=", imgTagStart);
			if (srcAttrStart != -1) {
				srcAttrStart += 5;
				if (!data.substring(srcAttrStart, srcAttrStart + 4).equalsIgnoreCase("http")) {
					String brief1 = data.substring(0, srcAttrStart);
					String brief2 = data.substring(srcAttrStart, data.length());
					ret = new StringBuilder(brief1).append(domain).append(brief2).toString();
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns "" when there is no img tag, no closing quote, or any other string error, because
	 * the catch swallows it. The URL is cut at the first double quote after `src=` plus one
	 * character.
	 */
	private static String scrapeImageUrl(String html, String domain) {
		String imageUrl = "";
		String returnedUrl = "";
		
		try {
			String tmp = html.substring(html.indexOf("<img"), html.length());
			if (!TextUtils.isEmpty(tmp)) {
				tmp = tmp.substring(0, tmp.indexOf(">"));
				imageUrl = tmp.substring(tmp.indexOf("src=") + 5, tmp.length());
				imageUrl = imageUrl.substring(0, imageUrl.indexOf("\""));
				if (!imageUrl.startsWith("http")) {
					imageUrl = new StringBuilder(domain).append(imageUrl).toString();
				}
			}
			
			// A URL is returned if it ends in one of these extensions, or, by the next test, if
			// its fourth-from-last character is not a dot. So "/p.pdf" is rejected, but
			// "/pic?id=12" and "/a.jpeg" are accepted.
			if (imageUrl.endsWith(".jpg") || imageUrl.endsWith(".jpeg") || imageUrl.endsWith(".png") || imageUrl.endsWith(".gif")) {
				returnedUrl = imageUrl;
			}
			
			if (!imageUrl.substring(imageUrl.length() - 4, imageUrl.length() - 3).equalsIgnoreCase(".")) {
				returnedUrl = imageUrl;
			}
		} catch (Exception e) {}
		
		return returnedUrl;
	}
}
