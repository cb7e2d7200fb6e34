package ru.pelnevia.magazinecatalog.model;

/**
 * An event read from the device calendar: its calendar, title and day (yyyy-MM-dd).
 */
public class BuiltinCalendarEvent {
	private String calendarId;
	private String title;
	private String date;

	public BuiltinCalendarEvent(String calendarId, String title, String date) {
		this.calendarId = calendarId;
		this.title = title;
		this.date = date;
	}

	public String getCalendarId() {
		return calendarId;
	}

	public String getTitle() {
		return title;
	}

	public String getDate() {
		return date;
	}
}
