/*
 * Shows a scrolling list of news fetched in pages from MobileJService, caches the items in the
 * database from MyApplication.getNdb() and greys out items already read. onCreateView binds a
 * NewsAdapter to the shared news list and starts GetDemoNewsTask at offset 0.
 * EndlessScrollListener starts further tasks with larger offsets as the user nears the end. Each
 * task stores unseen items, then on the UI thread appends them to news, reloads readNews and
 * refreshes the adapter. Clicking a row marks it read and hands the list and position to
 * FragmentsActivity.
 */
package ru.pelnevia.magazinecatalog.fragments;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

import ru.telrador.calendar.uvtd.R;
import ru.rensalor.ui.fragment.Fragment;
import ru.rensalor.ui.widget.ActionBar;
import ru.pelnevia.magazine3.MyApplication;
import ru.pelnevia.magazine3.ui.FragmentsActivity;
import ru.pelnevia.magazinecatalog.debug.Logger;
import ru.pelnevia.magazinecatalog.model.NewsItem;
import ru.pelnevia.magazinecatalog.utils.MobileJService;

public class NewsListFragment extends Fragment {
	private List<NewsItem> news = new ArrayList<NewsItem>();
	private ListView lvNews;
	private NewsAdapter na;
	private Typeface dateFont;
	private Typeface boldFont;
	private SparseBooleanArray readNews;
	private ProgressBar pbAwaiting;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		// Without a container no view is built and no news load starts.
		if (container == null)
			return view;
		
		String strItalicFont = getActivity().getResources().getString(R.string.font_italic);
		dateFont = Typeface.createFromAsset(MyApplication.getContext().getAssets(),
				strItalicFont);
		String strFontBold = getActivity().getResources().getString(
				R.string.font_roman);
		boldFont = Typeface.createFromAsset(getActivity().getAssets(),
				strFontBold);
		
		view = inflater.inflate(R.layout.layout_news, container, false);
		
		lvNews = (ListView) view.findViewById(R.id.lvNews);
		pbAwaiting = (ProgressBar) view.findViewById(R.id.pbAwaitingNews);
		pbAwaiting.setVisibility(ProgressBar.VISIBLE);
		// The adapter holds the same list object as news, so later addAll and clear calls show up
		// after notifyDataSetChanged.
		na = new NewsAdapter(news);
		lvNews.setAdapter(na);
		lvNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				NewsItem ni = news.get(position);
				// Item ids are numeric strings; a non-numeric id throws NumberFormatException here
				// and in getView.
				int id = Integer.parseInt(ni.id);
				MyApplication.getNdb().setNewsRead(id, true);
				// readNews is updated in memory as well as in the database, so the row greys out
				// on this notify without a reload.
				readNews.append(id, true);
				na.notifyDataSetChanged();
				((FragmentsActivity) getActivity()).switchFragmentToNewsItem(news, position, NewsListFragment.this, null);
			}
		});
		lvNews.setOnScrollListener(new EndlessScrollListener());
		
		new GetDemoNewsTask().execute(0);
		
		return view;
	}
	/**
	 * Tracks the list length to tell when a requested page has arrived, and asks for the next one
	 * once the end comes within visibleThreshold rows. With the default of 20, the first 20 items
	 * make currentPage 1. Since 20 minus the visible count is at most 0 + 20, the next request
	 * goes out at once with offset 20.
	 */
	class EndlessScrollListener implements AbsListView.OnScrollListener {
		// The minimum number of items to have below your current scroll position before loading more.
	    private int visibleThreshold = 20;
	    // The number of pages loaded so far
	    private int currentPage = 0;
	    // The total number of items in the dataset after the last load
	    private int previousTotal = 0;
	    // True if we are still waiting for the last set of data to load.
	    private boolean loading = true;

	    public EndlessScrollListener() {
	    }

	    public EndlessScrollListener(int visibleThreshold) {
	        this.visibleThreshold = visibleThreshold;
	    }

	    @Override
	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        // The last load has finished once the item count grows
	        if (loading && (totalItemCount > previousTotal)) {
	            loading = false;
	            previousTotal = totalItemCount;
	            currentPage++;
	        }
	        // If it isn't currently loading, we check to see if we have breached
	        // the visibleThreshold and need to load more data.
	        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
	            pbAwaiting.setVisibility(ProgressBar.VISIBLE);
	        	// Offsets step by 20, so each page is taken to hold 20 items; currentPage 2 asks
	        	// for offset 40.
	        	new GetDemoNewsTask().execute(currentPage * 20);// Offset
	        	
	            // Set after starting the task so no further request fires until totalItemCount
	            // grows past previousTotal.
	            loading = true;
	        }
	    }

		@Override
		public void onScrollStateChanged(AbsListView arg0, int arg1) {}
	}
	
	class GetDemoNewsTask extends AsyncTask<Integer, Void, List<NewsItem>> {

		@Override
		protected List<NewsItem> doInBackground(Integer... params) {
			// Runs off the UI thread; items whose id is not yet in the database are saved, and
			// existing ones are left untouched.
			MobileJService mjs = new MobileJService();
			List<NewsItem> news = null;
			try {
				news = mjs.getNews(params[0]);
				for (NewsItem ni : news) {
					int id = Integer.parseInt(ni.id);
					if (!MyApplication.getNdb().exist(id))
						MyApplication.getNdb().saveNewsItem(ni);
				}
			} catch (XmlPullParserException e) {
				Logger.error("Demo News parsing error:" + e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				Logger.error("Demo News IO error:" + e.getMessage());
				e.printStackTrace();
			}
			// If getNews throws either caught exception, news is still null and null is returned.
			return news;
		}

		@Override
		protected void onPostExecute(List<NewsItem> result) {
			pbAwaiting.setVisibility(ProgressBar.GONE);
			// A failed or empty page replaces the list with every stored item instead of
			// appending, so the list still fills when the service gives nothing.
			if (result == null || result.isEmpty()) {
				news.clear();
				result = MyApplication.getNdb().getAllNews();
			}
			news.addAll(result);
			// Read flags for all items are reloaded on each page; readNews must be set before
			// getView draws any row.
			readNews = MyApplication.getNdb().getNewsReadStatus();
			((NewsAdapter) lvNews.getAdapter()).notifyDataSetChanged();
		}

	}

	public class NewsAdapter extends ArrayAdapter<NewsItem> {
		private List<NewsItem> news;

		public NewsAdapter(List<NewsItem> news) {
			super(getActivity(), R.layout.news_item, news);
			this.news = news;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = getActivity().getLayoutInflater().inflate(
						R.layout.news_item, parent, false);
			}
			// Recycled rows keep their NewsViewHolder in the tag, so the view lookups happen once
			// per row view.
			NewsViewHolder holder = (NewsViewHolder) row.getTag();

			if (holder == null) {
				holder = new NewsViewHolder(row);
				row.setTag(holder);
			}

			if (!news.isEmpty()) {
				NewsItem newsItem = news.get(position);
				holder.tvDate.setTypeface(dateFont);
				holder.tvDate
						.setPaintFlags(holder.tvDate.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
				holder.tvDate.setText(Html.fromHtml(prepareDate(newsItem.date)));
				
				holder.tvTitle.setTypeface(boldFont);
				holder.tvTitle
						.setPaintFlags(holder.tvTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
				holder.tvTitle.setText(Html.fromHtml(newsItem.title));
				
				int newsId = Integer.parseInt(newsItem.id);
				
				// Read titles are drawn black at alpha 90 out of 255, unread ones solid black.
				if (readNews.get(newsId))
					holder.tvTitle.setTextColor(Color.argb(90, 0, 0, 0));
				else
					holder.tvTitle.setTextColor(Color.BLACK);
			}

			return row;
		}
	}

	/**
	 * Turns a date in the English pattern "EEE, dd MMM yyyy HH:mm:ss" into HTML display text; null
	 * and unparseable input give an empty string.
	 */
	public static String prepareDate(String srcDate) {
		String s = "";
		if (srcDate == null) {
			return s;
		}
		Locale dLocale = new Locale("en", "US");
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", dLocale);
		Date date = null;
		try {
			date = sdf.parse(srcDate);
		} catch (ParseException e) {
			e.printStackTrace();
			return s;
		}
		// c starts at today's midnight and is moved back one day at a time to mark the boundaries
		// of yesterday and the day before.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(date);
		int year = c2.get(Calendar.YEAR);
		// two-digit years are taken as 20xx
		if (year < 100){
			c2.set(Calendar.YEAR, year + 2000);
			date = c2.getTime();
		}
		
		Date today = c.getTime();
		c.add(Calendar.DATE, -1);
		Date yesterday = c.getTime();
		c.add(Calendar.DATE, -1);
		Date beforeYesterday = c.getTime();
		
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", new Locale(
				"ru"));

		// before is strict, so an item stamped exactly at a boundary falls into the older bucket.
		// An item at 14:30 the previous day is not after today's midnight but is after
		// yesterday's, so it gets the yesterday label with 14:30. Today's label is wrapped in a
		// red font tag, and anything older than the day before shows only the day and the Russian
		// month name.
		if (date != null && today.before(date))
			s = "<font color='red'> Сегодня, " + sdfTime.format(date) + "</font>";
		else if (date != null && yesterday.before(date))
			s = "Вчера, " + sdfTime.format(date);
		else if (date != null && beforeYesterday.before(date))
			s = "Позавчера, " + sdfTime.format(date);
		else {
			SimpleDateFormat sdfRes = new SimpleDateFormat("dd MMMMMMMMM",
					new Locale("ru"));
			s = sdfRes.format(date);
		}
		return s;
	}

	class NewsViewHolder {
		TextView tvDate;
		TextView tvTitle;
		private float fTitleSize;
		private float fDateSize;

		public NewsViewHolder(View base) {
			tvDate = (TextView) base.findViewById(R.id.tvDate);
			tvTitle = (TextView) base.findViewById(R.id.tvTitle);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// On phones, showing this fragment again turns the custom controls back on.
		if (!hidden && !MyApplication.isTablet())
			action_bar.showControl(ActionBar.CONTROL_CUSTOM, true);
	}
	@Override
	public void setActionBar(ActionBar action_bar) {
		super.setActionBar(action_bar);
	}
}
