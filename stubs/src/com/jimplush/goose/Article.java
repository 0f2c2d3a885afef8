/*
 * Stand-in for goose's Article (com.jimplush.goose), which no package registry serves: what the
 * extractor found in a page, its clean text and the images that may illustrate it.
 */
package com.jimplush.goose;

import java.util.ArrayList;
import java.util.List;

public class Article {

	private final String cleanedArticleText;
	private final List<String> imageCandidates;

	Article(String cleanedArticleText, List<String> imageCandidates) {
		this.cleanedArticleText = cleanedArticleText;
		this.imageCandidates = new ArrayList<String>(imageCandidates);
	}

	public String getCleanedArticleText() {
		return cleanedArticleText;
	}

	public List<String> getImageCandidates() {
		return imageCandidates;
	}
}
