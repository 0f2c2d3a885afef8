/*
 * Stand-in for goose's Configuration (com.jimplush.goose), which no package registry serves:
 * the one setting MyFeeds makes, whether the extractor also looks for the article's images.
 */
package com.jimplush.goose;

public class Configuration {

	private boolean enableImageFetching = true;

	public void setEnableImageFetching(boolean enableImageFetching) {
		this.enableImageFetching = enableImageFetching;
	}

	boolean isEnableImageFetching() {
		return enableImageFetching;
	}
}
