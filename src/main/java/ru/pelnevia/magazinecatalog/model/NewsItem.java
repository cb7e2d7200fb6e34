package ru.pelnevia.magazinecatalog.model;

/**
 * One news entry of the feed, as shown in the list and the article pages; the id is the feed's
 * numeric guid kept as text.
 */
public class NewsItem {
	public String id;
	public String title;
	public String date;
	public String content;
	private boolean read = false;

	public NewsItem(String id, String title, String date, String content) {
		this.id = id;
		this.title = title;
		this.date = date;
		this.content = content;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
