package ru.pelnevia.magazinecatalog.model;

/**
 * An event of the calendar on one date (yyyy-MM-dd) in one rubric; the rubric name is filled in
 * by whoever knows the rubric list.
 */
public class CalendarEvent {
	private int id;
	private String date;
	private int eType;
	private int rubricId;
	private String rubricName;
	private String name;
	private String description;

	public CalendarEvent(int id, String date, int eType, int rubricId, String rubricName, String name, String description) {
		this.id = id;
		this.date = date;
		this.eType = eType;
		this.rubricId = rubricId;
		this.rubricName = rubricName;
		this.name = name;
		this.description = description;
	}

	public int getId() {
		return id;
	}

	public String getDate() {
		return date;
	}

	public int geteType() {
		return eType;
	}

	public int getRubricId() {
		return rubricId;
	}

	public String getRubricName() {
		return rubricName;
	}

	public void setRubricName(String rubricName) {
		this.rubricName = rubricName;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
