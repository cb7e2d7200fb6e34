package ru.pelnevia.magazinecatalog.model;

/**
 * A rubric of the calendar: popular is the server's flag, favorited the user's own choice.
 */
public class CalendarRubric {
	private int id;
	private String name;
	private boolean popular;
	private boolean favorited;

	public CalendarRubric(int id, String name, boolean popular, boolean favorited) {
		this.id = id;
		this.name = name;
		this.popular = popular;
		this.favorited = favorited;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isPopular() {
		return popular;
	}

	public boolean isFavorited() {
		return favorited;
	}

	public void setFavorited(boolean favorited) {
		this.favorited = favorited;
	}
}
