package ru.pelnevia.magazinecatalog.utils;

import android.util.Xml;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.telrador.calendar.uvtd.R;
import ru.pelnevia.magazine3.MyApplication;
import ru.pelnevia.magazinecatalog.debug.Logger;
import ru.pelnevia.magazinecatalog.model.CalendarEvent;
import ru.pelnevia.magazinecatalog.model.CalendarRubric;
import ru.pelnevia.magazinecatalog.model.NewsItem;

/**
 * Client of the backend: the news feed (RSS 2.0, named by the rss_url string) and the calendar's
 * rubrics and events (JSON). Calls block, so they run off the UI thread.
 */
public class MobileJService {
	private static final String BASE_URL = "http://push.example/";

	/**
	 * The body of a GET request, or null when the request fails or the answer is not 200.
	 */
	public String readRawString(String url) {
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != 200) {
				Logger.error("MobileJService: " + url + " " + response.getStatusLine());
				return null;
			}
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			Logger.error("MobileJService: " + url + " " + e);
			return null;
		}
	}

	/**
	 * One page of the feed from offset: each item's numeric guid, title, pubDate and description.
	 */
	public List<NewsItem> getNews(int offset) throws XmlPullParserException, IOException {
		String url = MyApplication.getContext().getString(R.string.rss_url) + "?offset=" + offset;
		String feed = readRawString(url);
		if (feed == null) {
			throw new IOException("No feed from " + url);
		}
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(feed));
		List<NewsItem> result = new ArrayList<>();
		Map<String, String> item = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				if (parser.getName().equals("item")) {
					item = new HashMap<>();
				} else if (item != null) {
					item.put(parser.getName(), parser.nextText().trim());
				}
			} else if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
				result.add(new NewsItem(item.get("guid"), item.get("title"), item.get("pubDate"), item.get("description")));
				item = null;
			}
		}
		return result;
	}

	public List<CalendarRubric> getCalendarRubrics() {
		JSONArray rubrics = readJSONArray(BASE_URL + "calendar/rubrics");
		if (rubrics == null) {
			return null;
		}
		List<CalendarRubric> result = new ArrayList<>();
		for (int i = 0; i < rubrics.length(); i++) {
			JSONObject r = rubrics.optJSONObject(i);
			result.add(new CalendarRubric(r.optInt("id"), r.optString("name"), r.optBoolean("popular"), false));
		}
		return result;
	}

	/**
	 * Events of one month (date yyyy-MM) or one day (yyyy-MM-dd), of one rubric when rubricId is
	 * given, else of all rubrics.
	 */
	public List<CalendarEvent> getCalendarEvents(String rubricId, String date) {
		JSONArray events = readJSONArray(BASE_URL + "calendar/events?date=" + date
				+ (rubricId != null ? "&rubric_id=" + rubricId : ""));
		if (events == null) {
			return null;
		}
		List<CalendarEvent> result = new ArrayList<>();
		for (int i = 0; i < events.length(); i++) {
			JSONObject e = events.optJSONObject(i);
			result.add(new CalendarEvent(e.optInt("id"), e.optString("date"), e.optInt("type"),
					e.optInt("rubric_id"), null, e.optString("name"), e.optString("description")));
		}
		return result;
	}

	private JSONArray readJSONArray(String url) {
		String body = readRawString(url);
		if (body == null) {
			return null;
		}
		try {
			return new JSONArray(body);
		} catch (JSONException e) {
			Logger.error("MobileJService: " + url + " " + e);
			return null;
		}
	}
}
