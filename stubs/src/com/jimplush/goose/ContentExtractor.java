/*
 * Stand-in for goose's ContentExtractor (com.jimplush.goose), which no package registry serves.
 * It hands the HTML to jsoup, drops what is not article text (scripts, styles, navigation, forms)
 * and keeps the text of the paragraphs, or of the whole body when there are none; with image
 * fetching enabled, the absolute URLs of the images left are the candidates.
 */
package com.jimplush.goose;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.List;

public class ContentExtractor {

	private final Configuration config;

	public ContentExtractor(Configuration config) {
		this.config = config;
	}

	public Article performExtraction(String url, String rawHtml) {
		Document doc = Jsoup.parse(rawHtml == null ? "" : rawHtml, url == null ? "" : url);
		doc.select("script, style, noscript, iframe, object, form, nav, header, footer, aside").remove();

		StringBuilder text = new StringBuilder();
		// Every non-empty paragraph is kept, in order, whereas goose itself scores text nodes and
		// keeps only the best-scoring block.
		for (Element p : doc.select("p")) {
			String t = p.text().trim();
			if (!t.isEmpty()) {
				if (text.length() > 0) {
					text.append("\n\n");
				}
				text.append(t);
			}
		}
		if (text.length() == 0) {
			text.append(doc.body().text().trim());
		}

		List<String> images = new ArrayList<String>();
		if (config.isEnableImageFetching()) {
			for (Element img : doc.select("img[src]")) {
				String src = img.absUrl("src");
				if (!src.isEmpty()) {
					images.add(src);
				}
			}
		}
		return new Article(text.toString(), images);
	}
}
