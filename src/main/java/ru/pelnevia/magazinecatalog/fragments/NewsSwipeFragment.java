/*
 * Shows news items one per page in a ViewPager, starting at the list and position that
 * FragmentsActivity holds. NewsSwipeAdapter builds each page on demand through createNewsView.
 * That method fills in the date, title and content and tags the share buttons with the title. On
 * tablets it also labels the previous and next buttons with the neighbouring titles. The position
 * field is shared: each page build overwrites it, so the next and previous listeners step from
 * the page shown instead.
 */
package ru.pelnevia.magazinecatalog.fragments;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import ru.telrador.calendar.uvtd.R;
import ru.rensalor.ui.fragment.Fragment;
import ru.rensalor.ui.helper.CustomFontHelper;
import ru.rensalor.ui.widget.ActionBar;
import ru.pelnevia.magazine3.MyApplication;
import ru.pelnevia.magazine3.ui.FragmentsActivity;
import ru.pelnevia.magazinecatalog.model.NewsItem;
import ru.pelnevia.magazinecatalog.utils.HTMLHelper;

public class NewsSwipeFragment extends Fragment {
	
	private ViewPager vpNewsSwipe;
	private Typeface fontBold;
	private Typeface fontRegular;
	private List<NewsItem> newsList;
	private Button btnPrevArticle;
	private Button btnPrevBottom;
	private Button btnNextArticle;
	private Button btnNextBottom;
	private int position;
	private Button share_vk;
	private Button share_fb;
	private Button share_tw;
	private Button share_em;
	private View view;
	private View leftSpace;
	private ImageView ivLeftBitmap;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null)
			return null;
		
		view = inflater.inflate(R.layout.article_body_swipe, container, false);
		vpNewsSwipe = (ViewPager) view.findViewById(R.id.article_swipe);
		// The list and start index are read from the hosting activity, which must therefore be a
		// FragmentsActivity.
		newsList = ((FragmentsActivity) getActivity()).getNewsList();
		position = ((FragmentsActivity) getActivity()).getNewsListPos();
		vpNewsSwipe.setAdapter(new NewsSwipeAdapter());
		vpNewsSwipe.setCurrentItem(position);
		
		String strFont = getActivity().getResources().getString(R.string.font_roman);
		fontRegular = Typeface.createFromAsset(getActivity().getAssets(), strFont);
		String strFontBold = getActivity().getResources().getString(R.string.font_bold);
		fontBold = Typeface.createFromAsset(getActivity().getAssets(), strFontBold);
		ivLeftBitmap = (ImageView) view.findViewById(R.id.ivLeftScreen);
		leftSpace = view.findViewById(R.id.leftSpace);
		
		
		return view;
	}
	
	public View createNewsView(LayoutInflater inflater, ViewGroup container, int pos) {
		View view = CustomFontHelper.inflate(inflater, R.layout.news_content,
				container, false);
		// These fields are rewritten for every page built, so they refer to the buttons of the
		// most recently created page.
		share_vk = (Button) view.findViewById(R.id.share_vk);
		share_fb = (Button) view.findViewById(R.id.share_fb);
		share_tw = (Button) view.findViewById(R.id.share_tw);
		share_em = (Button) view.findViewById(R.id.share_em);
		TextView tvDate = (TextView) view.findViewById(R.id.tvDate);
		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		TextView tvContent = (TextView) view.findViewById(R.id.tvContent);
		position = pos; 	
	
		tvDate.setTypeface(fontRegular);
		tvTitle.setTypeface(fontBold);
		tvContent.setTypeface(fontRegular);
		
		tvDate.setPaintFlags(tvDate.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		tvTitle.setPaintFlags(tvTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		tvContent.setPaintFlags(tvContent.getPaintFlags()| Paint.SUBPIXEL_TEXT_FLAG);
		
		final NewsItem ni = newsList.get(pos);
		tvDate.setText(Html.fromHtml(NewsListFragment.prepareDate(ni.date)));
		tvTitle.setText(Html.fromHtml(ni.title));
		tvContent.setText(Html.fromHtml(ni.content));
		// A non-null title replaces the HTML-rendered title with its raw text, and each share
		// button gets a two-element list of the title and an empty string as its tag.
		if (ni.title != null) {
			tvTitle.setText(ni.title);
			List<String> share_data = new Vector<String>(){
				{
					add(ni.title);
					add("");
				}
			};
			share_vk.setTag(share_data);
			share_fb.setTag(share_data);
			share_tw.setTag(share_data);
			share_em.setTag(share_data);
		} 
		
		// Called after setText so it acts on the content just placed in tvContent.
		HTMLHelper.stripUnderlines(tvContent);
		// With five items, page 0 puts item 1 on the next buttons and clears the previous ones.
		// Page 4 puts item 3 on the previous buttons and clears the next ones. A single-item list
		// clears both.
		if (MyApplication.isTablet()) {
			if (position + 1 < newsList.size()) {
				int nextPosition = position + 1;
				
				NewsItem nextNews = newsList.get(nextPosition);
				btnNextArticle.setText(nextNews.title);
				btnNextBottom.setText(nextNews.title);
				btnNextArticle.setOnClickListener(new OnNextClickListener());
				btnNextBottom.setOnClickListener(new OnNextClickListener());
			}
			if (position > 0) {
				int prevPosition = position - 1;
				NewsItem prevNews = newsList.get(prevPosition);
				btnPrevArticle.setText(prevNews.title);
				btnPrevBottom.setText(prevNews.title);
				btnPrevArticle.setOnClickListener(new OnPrevClickListener());
				btnPrevBottom.setOnClickListener(new OnPrevClickListener());
			}
			if (position == 0){
				btnPrevArticle.setText("");
				btnPrevBottom.setText("");
				btnPrevArticle.setOnClickListener(null);
				btnPrevBottom.setOnClickListener(null);
			}
			if (position + 1 == newsList.size()){
				btnNextArticle.setText("");
				btnNextBottom.setText("");
				btnNextArticle.setOnClickListener(null);
				btnNextBottom.setOnClickListener(null);
			}
		}
		return view;
	}
	
	@Override
	public void setActionBar(ActionBar action_bar) {
		super.setActionBar(action_bar);
		if (action_bar != null) {
			// The back and font-size controls are shown only when a bar is supplied.
			action_bar.showControl(ActionBar.CONTROL_BACK, true);
			action_bar.showControl(ActionBar.CONTROL_FONT_SIZE, true);
		}
	}
	
	class NewsSwipeAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return newsList.size();
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			// instantiateItem returns the page view itself as its key, so an identity comparison
			// matches a page to its view.
			return v == o;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			// Pages leaving the pager's retained range are detached and rebuilt by instantiateItem
			// if the user comes back to them.
			container.removeView((View) view);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = createNewsView(LayoutInflater.from(getActivity()), container, position);
			container.addView(view);
			return view;
		}
		
	}
	
	class OnNextClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Steps from the page shown, not from the shared position of the last page built; this
			// listener is attached only when a next item existed at that time.
			position = vpNewsSwipe.getCurrentItem() + 1;
			vpNewsSwipe.setCurrentItem(position);
		}
	}
	class OnPrevClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			position = vpNewsSwipe.getCurrentItem() - 1;
			vpNewsSwipe.setCurrentItem(position);
		}
	}
	@Override
	public void setFontSize(int type_from, int type_to) {
	}
	/**
	 * Needs onCreateView to have run, since it uses the views found there; it reveals the left
	 * spacer and shows the bitmap.
	 */
	public void setLeftBitmap(Bitmap bitmap) {
		leftSpace.setVisibility(View.VISIBLE);
		ivLeftBitmap.setImageBitmap(bitmap);
	}
}
