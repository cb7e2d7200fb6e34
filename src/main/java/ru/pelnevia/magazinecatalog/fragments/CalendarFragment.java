/*
 * Shows a calendar screen that switches between a list of rubrics (favourite, popular or all) and
 * a list of events, and gathers a sign-up form from users not yet registered. Rubrics are read
 * from the store behind MyApplication.getCrdb() and refreshed by GetCalendarRubricsTask from
 * MobileJService. Choosing a rubric, the list header or a month or date tab goes through
 * showAllEvents. showAllEvents switches to events mode and runs GetCalendarEventsTaskDB to show
 * stored events first. That task's onPostExecute then starts GetCalendarEventsTask, which fetches
 * events, saves them through getCedb() and replaces the list. Both tasks read fragment fields
 * (dateSelected, singleRubricMode, currentMonthStr) that showAllEvents and selectTab set before
 * starting them.
 */
package ru.pelnevia.magazinecatalog.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import ru.telrador.calendar.uvtd.R;
import ru.rensalor.http.Downloader;
import ru.rensalor.ui.fragment.Fragment;
import ru.rensalor.ui.widget.ActionBar;
import ru.rensalor.ui.widget.AlertDialog;
import ru.pelnevia.magazine3.MyApplication;
import ru.pelnevia.magazinecatalog.adapters.CalendarEventsAdapter;
import ru.pelnevia.magazinecatalog.adapters.CalendarRubricsAdapter;
import ru.pelnevia.magazinecatalog.debug.Logger;
import ru.pelnevia.magazinecatalog.model.CalendarEvent;
import ru.pelnevia.magazinecatalog.model.CalendarRubric;
import ru.pelnevia.magazinecatalog.utils.AsyncHelper;
import ru.pelnevia.magazinecatalog.utils.MobileJService;
import ru.pelnevia.magazinecatalog.utils.validators.EmailValidator;
import ru.pelnevia.magazinecatalog.utils.validators.NotEmptyValidator;
import ru.pelnevia.magazinecatalog.utils.validators.PhoneValidator;

/**
 * Implements CalendarEventsAdapter.Callbacks so the events adapter can call
 * onUnregisteredBellClick to open the fill dialog.
 */
public class CalendarFragment extends Fragment
		implements CalendarEventsAdapter.Callbacks {

	/**
	 * Kept in currentMode; MODE_EVENTS shows layoutCalendarEvents and hides the rubric list,
	 * MODE_RUBRICS the reverse.
	 */
	private static final int MODE_RUBRICS = 0;
	private static final int MODE_EVENTS = 1;

	/**
	 * Tab indexes passed to action_bar.selectCalendarTab; calendarMenuSelected maps the tags
	 * "popular", "all" and "my" onto them.
	 */
	private static final int TAB_POPULAR = 0;
	private static final int TAB_ALL = 1;
	private static final int TAB_FAVORITED = 2;

	/**
	 * Kept in dateSelected; selectTab maps the view tagged "yesterday" to DATE_TOMORROW, which
	 * GetCalendarEventsTaskDB resolves to the current day plus one.
	 */
	private static final int DATE_MONTH = 0;
	private static final int DATE_TODAY = 1;
	private static final int DATE_TOMORROW = 2;

	/**
	 * Installed into DateFormatSymbols by updateCurrentMonth so the "MMMM" pattern prints these
	 * names; index 0 matches Calendar.JANUARY.
	 */
	private static final String[] months = {"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль"
			, "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"};

	private ListView lvCalendarRubrics;
	private ListView lvCalendarEvents;
	private CalendarRubricsAdapter cra;

	/**
	 * Created or replaced in showAllEvents but only started from
	 * GetCalendarEventsTaskDB.onPostExecute, after the stored events are shown.
	 */
	private GetCalendarEventsTask getCalendarEventsTask;
	private GetCalendarEventsTaskDB getCalendarEventsTaskDB;

	private ViewGroup rubricHeader;

	/**
	 * True when showAllEvents received a rubric id other than -1; then currentRubricId is used
	 * instead of currentRubricList.
	 */
	boolean singleRubricMode = false;
	private int currentMode = MODE_RUBRICS;

	private ViewGroup layoutCalendarEvents;

	private Typeface fontRegular;

	private Typeface fontBold;

	/**
	 * Stays -1 until onCreateView picks a tab, so setActionBar only forwards a tab once one
	 * exists.
	 */
	private int tabSelected = -1;

	private List<CalendarRubric> calendarRubrics;

	private int dateSelected = DATE_MONTH;
	/**
	 * Created on the first updateCurrentMonth call and then shifted in place, so the month arrows
	 * build on each other.
	 */
	private Calendar currentMonth = null;
	private TextView tvMonth;
	private TextView tvToday;
	private TextView tvYesterday;
	/**
	 * The month as "yyyy-MM", used by GetCalendarEventsTaskDB as the month query key.
	 */
	private String currentMonthStr;
	private View trMonth;
	private View trToday;
	private View trYesterday;
	private View nextMonth;
	private View prevMonth;

	/**
	 * Subsets of calendarRubrics, rebuilt from it whenever rubrics are reloaded; cleared in place
	 * so adapters built on them see the new contents.
	 */
	private List<CalendarRubric> favRubrics = new ArrayList<CalendarRubric>();
	private List<CalendarRubric> popRubrics = new ArrayList<CalendarRubric>();

	/**
	 * The month arrows and date tabs call showAllEvents again with these saved values, so they
	 * keep the rubric or rubric list last shown.
	 */
	private int currentRubricId;
	private List<CalendarRubric> currentRubricList;

	private View pbAwaiting;

	private ViewGroup layoutQuestionary;

	private EditText etName;
	private EditText etPhone;
	private EditText etEmail;
	private EditText etCity;
	private EditText etOrganization;
	private EditText etDuties;

	private TextView tvOK;
	private TextView tvCancel;
	private View layoutFillDialog;
	private View tvFillOk;
	private View tvFillCancel;

	/**
	 * Read from shared preferences in onCreateView and passed to each new CalendarEventsAdapter.
	 */
	private boolean userRegistered = false;

	/**
	 * Set when the form request starts and cleared only in the request's error handler; while set,
	 * the OK button and the editor action do not send again.
	 */
	private boolean lockSendButton = false;

	public CalendarFragment() {
	}

	@Override
	public void onResume() {
		// Refreshes the adapter's built-in events after returning to the screen; a
		// NullPointerException raised during that refresh is swallowed.
		super.onResume();
		if (lvCalendarEvents != null && lvCalendarEvents.getAdapter() != null) {
			try {
				((CalendarEventsAdapter) lvCalendarEvents.getAdapter()).updateBuiltInEvents();
				((CalendarEventsAdapter) lvCalendarEvents.getAdapter()).notifyDataSetChanged();
			} catch (NullPointerException e) {
				// Eat this
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		if (container != null) {
			// Every view lookup below happens only when a container is given; with a null
			// container no view is built and null is returned.
			View view = inflater.inflate(R.layout.fragment_calendar, container, false);
			layoutQuestionary = (ViewGroup) view.findViewById(R.id.layout_questionary);
			layoutFillDialog = view.findViewById(R.id.layout_fill_dialog);

			// Form fields and dialog buttons are looked up and wired only for unregistered users,
			// so they stay null otherwise.
			userRegistered = isUserRegistered();

			if (!userRegistered) {
				initFillDialog(view);

				initFormButtons(view);
				initFormActions();
			}

			// Both typefaces are loaded from assets whose paths come from string resources, and
			// are reused for every tab and header label.
			String strFont = getActivity().getResources().getString(R.string.font_roman);
			fontRegular = Typeface.createFromAsset(getActivity().getAssets(), strFont);
			String strFontBold = getActivity().getResources().getString(R.string.font_bold);
			fontBold = Typeface.createFromAsset(getActivity().getAssets(), strFontBold);

			lvCalendarRubrics = (ListView) view.findViewById(R.id.lvCalendarRubrics);

			lvCalendarEvents = (ListView) view.findViewById(R.id.lvCalendarEvents);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Software layer type is only available from Honeycomb, hence the version check.
				lvCalendarEvents.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			layoutCalendarEvents = (ViewGroup) view.findViewById(R.id.layout_CalendarEvents);

			tvMonth = (TextView) view.findViewById(R.id.tvMonth);
			tvToday = (TextView) view.findViewById(R.id.tvToday);
			tvYesterday = (TextView) view.findViewById(R.id.tvYesterday);

			pbAwaiting = view.findViewById(R.id.pbAwaiting);

			prevMonth = view.findViewById(R.id.prev_month);
			nextMonth = view.findViewById(R.id.next_month);

			prevMonth.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Moves the month back one step, then reloads events with the rubric or rubric
					// list currently shown.
					updateCurrentMonth(-1);
					showAllEvents(singleRubricMode ? null : currentRubricList,
							singleRubricMode ? currentRubricId : -1);
				}
			});

			nextMonth.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateCurrentMonth(+1);
					showAllEvents(singleRubricMode ? null : currentRubricList,
							singleRubricMode ? currentRubricId : -1);
				}
			});

			tvMonth.setOnClickListener(new EventsMenuSelectedListener());
			tvToday.setOnClickListener(new EventsMenuSelectedListener());
			tvYesterday.setOnClickListener(new EventsMenuSelectedListener());

			trMonth = view.findViewById(R.id.tr_month);
			trToday = view.findViewById(R.id.tr_today);
			trYesterday = view.findViewById(R.id.tr_yesterday);

			// The guard keeps a second header from being added to the same list.
			if (lvCalendarRubrics.getHeaderViewsCount() == 0) {
				rubricHeader = (ViewGroup) getActivity().getLayoutInflater().
						inflate(R.layout.calendar_rubric_header, null, false);
				// Added as non-selectable, yet it shifts item positions by one; showRubric
				// subtracts that one.
				lvCalendarRubrics.addHeaderView(rubricHeader, null, false);
				TextView tvSelectAll = (TextView) rubricHeader.getChildAt(0);
				tvSelectAll.setTypeface(fontRegular);
				tvSelectAll.setPaintFlags(tvSelectAll.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

				rubricHeader.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the header shows events for every rubric of the current tab,
						// passing -1 as the rubric id.
						switch (tabSelected) {
							case TAB_POPULAR:
								showAllEvents(popRubrics, -1);
								break;
							case TAB_ALL:
								showAllEvents(calendarRubrics, -1);
								break;
							case TAB_FAVORITED:
								showAllEvents(favRubrics, -1);
								break;
							default:
								break;
						}
					}
				});
			}

			// Flow: all rubrics => fav rubrics => pop rubrics
			favRubrics.clear();
			popRubrics.clear();
			// Any favourited rubric makes the favourites tab the initial one; otherwise the
			// popular tab is used. Example: rubrics A (favourited) and B (popular) give
			// tabSelected TAB_FAVORITED and an adapter over [A].
			calendarRubrics = MyApplication.getCrdb().getAllRubrics();
			for (CalendarRubric cr : calendarRubrics) {
				if (cr.isFavorited()) {
					tabSelected = TAB_FAVORITED;
					favRubrics.add(cr);
				}
				if (cr.isPopular()) {
					popRubrics.add(cr);
				}
			}
			if (tabSelected == TAB_FAVORITED) {
				cra = new CalendarRubricsAdapter(getActivity(), favRubrics);
			} else {
				tabSelected = TAB_POPULAR;
				cra = new CalendarRubricsAdapter(getActivity(), popRubrics);
			}

			// action_bar may not be set yet; setActionBar applies tabSelected when it arrives.
			if (action_bar != null) {
				action_bar.selectCalendarTab(tabSelected);
			}

			cra.setOnFavoritesRemovedListener(new CalendarRubricsAdapter.OnFavoritesRemovedListener() {
				@Override
				public void onFavoritesRemoved(int position) {
					// Removes the rubric from the favourites list only while that tab is showing,
					// then redraws.
					if (tabSelected == TAB_FAVORITED) {
						favRubrics.remove(position);
						cra.notifyDataSetChanged();
					}
				}
			});
			lvCalendarRubrics.setAdapter(cra);
			// The spinner shows only when no stored rubrics are listed; GetCalendarRubricsTask
			// hides it when it finishes.
			if (cra.getCount() == 0) {
				showProgress(true);
			}
			AsyncHelper.startMyTask(new GetCalendarRubricsTask());

			lvCalendarRubrics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					showRubric(pos);
				}
			});

			// Marks the month tab as selected without calling selectTab, so no events load until
			// the user picks something.
			deselectAllMenuButtons();
			tvMonth.setTypeface(fontBold);
			tvMonth.setTextColor(Color.WHITE);
			tvMonth.setPaintFlags(tvMonth.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
			trMonth.setVisibility(View.VISIBLE);

			return view;
		}
		return null;
	}

	/**
	 * Cancel and a tap on the dialog background both just hide the dialog; OK hides it and opens
	 * the questionnaire.
	 */
	private void initFillDialog(View view) {
		tvFillOk = view.findViewById(R.id.tvFill);
		tvFillCancel = view.findViewById(R.id.tvFillCancel);

		tvFillCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFillDialog(false);
			}
		});
		layoutFillDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFillDialog(false);
			}
		});
		tvFillOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFillDialog(false);
				showQuestionary(true);
			}
		});
	}

	private void initFormButtons(View view) {
		etName = (EditText) view.findViewById(R.id.etName);
		etPhone = (EditText) view.findViewById(R.id.etPhone);
		etEmail = (EditText) view.findViewById(R.id.etEmail);
		etCity = (EditText) view.findViewById(R.id.etCity);
		etOrganization = (EditText) view.findViewById(R.id.etOrganization);
		etDuties = (EditText) view.findViewById(R.id.etDuties);

		tvOK = (TextView) view.findViewById(R.id.tvOK);
		tvCancel = (TextView) view.findViewById(R.id.tvCancel);
	}

	/**
	 * The position comes from the list including its header at index 0, so 1 is subtracted.
	 * Example: on the popular tab, position 1 shows events for popRubrics.get(0) alone.
	 */
	private void showRubric(int position) {
		switch (tabSelected) {
			case TAB_POPULAR:
				showAllEvents(null, popRubrics.get(position - 1).getId());
				break;
			case TAB_ALL:
				showAllEvents(null, calendarRubrics.get(position - 1).getId());
				break;
			case TAB_FAVORITED:
				showAllEvents(null, favRubrics.get(position - 1).getId());
				break;
			default:
				break;
		}
	}

	/**
	 * Resets all three date tabs to grey, regular font and hidden underline; selectTab then
	 * highlights one.
	 */
	private void deselectAllMenuButtons() {
		tvToday.setTextColor(Color.parseColor("#AAAAAA"));
		tvYesterday.setTextColor(Color.parseColor("#AAAAAA"));
		tvMonth.setTextColor(Color.parseColor("#AAAAAA"));

		trMonth.setVisibility(View.GONE);
		trToday.setVisibility(View.GONE);
		trYesterday.setVisibility(View.GONE);

		tvMonth.setTypeface(fontRegular);
		tvToday.setTypeface(fontRegular);
		tvYesterday.setTypeface(fontRegular);

		tvMonth.setPaintFlags(tvMonth.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		tvToday.setPaintFlags(tvToday.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		tvYesterday.setPaintFlags(tvYesterday.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	private void selectTab(TextView menuText) {
		menuText.setTextColor(Color.WHITE);
		menuText.setTypeface(fontBold);
		menuText.setPaintFlags(menuText.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		// The view's tag decides which date filter applies; the month arrows show only for the
		// month filter.
		if (menuText.getTag().toString().equals("month")) {
			dateSelected = DATE_MONTH;
			trMonth.setVisibility(View.VISIBLE);
			prevMonth.setVisibility(View.VISIBLE);
			nextMonth.setVisibility(View.VISIBLE);
		} else if (menuText.getTag().toString().equals("today")) {
			prevMonth.setVisibility(View.GONE);
			nextMonth.setVisibility(View.GONE);
			trToday.setVisibility(View.VISIBLE);
			dateSelected = DATE_TODAY;
		} else if (menuText.getTag().toString().equals("yesterday")) {
			prevMonth.setVisibility(View.GONE);
			nextMonth.setVisibility(View.GONE);
			trYesterday.setVisibility(View.VISIBLE);
			dateSelected = DATE_TOMORROW;
		}
		// Reloads events for the new date filter with the rubric or list currently shown.
		showAllEvents(singleRubricMode ? null : currentRubricList, singleRubricMode ? currentRubricId : -1);
	}

	@Override
	public void setActionBar(ActionBar action_bar) {
		this.action_bar = action_bar;
		// Shows the calendar menu and re-highlights the tab chosen in onCreateView.
		action_bar.showCalendarMenu(true);
		if (tabSelected != -1) {
			action_bar.selectCalendarTab(tabSelected);
		}
	}

	public void calendarMenuSelected(String tag) {
		// Tapping the tab already selected only shows events for that tab's rubrics; any other tag
		// rebuilds the rubric lists and adapter below.
		if (tag.equals("popular") && tabSelected == TAB_POPULAR) {
			showAllEvents(popRubrics, -1);
		} else if (tag.equals("all") && tabSelected == TAB_ALL) {
			showAllEvents(calendarRubrics, -1);
		} else if (tag.equals("my") && tabSelected == TAB_FAVORITED) {
			showAllEvents(favRubrics, -1);
		} else {
			favRubrics.clear();
			popRubrics.clear();

			calendarRubrics = MyApplication.getCrdb().getAllRubrics();
			for (CalendarRubric cr : calendarRubrics) {
				if (cr.isFavorited()) {
					favRubrics.add(cr);
				}
				if (cr.isPopular()) {
					popRubrics.add(cr);
				}
			}
			if (tag.equals("popular")) {
				cra = new CalendarRubricsAdapter(getActivity(), popRubrics);
				tabSelected = TAB_POPULAR;
			} else if (tag.equals("all")) {
				cra = new CalendarRubricsAdapter(getActivity(), calendarRubrics);
				tabSelected = TAB_ALL;
			} else if (tag.equals("my")) {
				cra = new CalendarRubricsAdapter(getActivity(), favRubrics);
				tabSelected = TAB_FAVORITED;
				// Only the favourites adapter gets a removal listener, as in onCreateView.
				cra.setOnFavoritesRemovedListener(new CalendarRubricsAdapter.OnFavoritesRemovedListener() {
					@Override
					public void onFavoritesRemoved(int position) {
						if (tabSelected == TAB_FAVORITED) {
							favRubrics.remove(position);
							cra.notifyDataSetChanged();
						}
					}
				});
			}
			lvCalendarRubrics.setAdapter(cra);
			// In events mode the new tab's events are shown at once; in rubric mode the rubrics
			// are refreshed from the service.
			if (isEventsMode()) {
				if (tag.equals("popular")) {
					showAllEvents(popRubrics, -1);
				} else if (tag.equals("all")) {
					showAllEvents(calendarRubrics, -1);
				} else if (tag.equals("my")) {
					showAllEvents(favRubrics, -1);
				}
			} else {
				if (cra.getCount() == 0) {
					showProgress(true);
				}
				AsyncHelper.startMyTask(new GetCalendarRubricsTask());
			}
		}
	}

	private void updateCurrentMonth(int delta) {
		// The month names replace the default names for the "MMMM" pattern.
		DateFormatSymbols symbols = new DateFormatSymbols();
		symbols.setMonths(months);
		if (currentMonth == null) {
			currentMonth = Calendar.getInstance();
		}
		// Calendar.add carries across years. Example: delta -1 from January gives December of the
		// previous year; delta 0 just reformats the current value.
		currentMonth.add(Calendar.MONTH, delta);
		DateFormat formatter = new SimpleDateFormat("MMMM", symbols);
		String strMonth = formatter.format(currentMonth.getTime());
		int intYear = currentMonth.get(Calendar.YEAR);
		// Locale.US keeps the query digits ASCII regardless of the device locale.
		SimpleDateFormat sdfOut = new SimpleDateFormat("yyyy-MM", Locale.US);
		currentMonthStr = sdfOut.format(currentMonth.getTime());
		// The tab shows the month name on the first line and the year on the second.
		String currentMonthUI = strMonth + "\n" + intYear;
		tvMonth.setText(currentMonthUI);
	}

	/**
	 * Called with a list and -1 for a group of rubrics, or with null and an id for one rubric.
	 */
	private void showAllEvents(List<CalendarRubric> rubricList, int rubricId) {
		if (currentMode == MODE_RUBRICS) {
			setEventsMode(true);
		}
		if (getCalendarEventsTask == null) {
			getCalendarEventsTask = new GetCalendarEventsTask(rubricList);
		} else {
			// The replacement network task is not executed here; GetCalendarEventsTaskDB starts it
			// once stored events are shown.
			getCalendarEventsTask.cancel(true);
			getCalendarEventsTask = new GetCalendarEventsTask(rubricList);
		}
		// Clears the list until the stored events arrive.
		lvCalendarEvents.setAdapter(null);
		// These fields must be set before the database task starts, since it reads them on its
		// background thread.
		singleRubricMode = rubricId != -1;
		if (!singleRubricMode) {
			currentRubricList = rubricList;
		} else {
			currentRubricId = rubricId;
		}
		// Ensures currentMonthStr is filled before the database task reads it.
		updateCurrentMonth(0);

		if (getCalendarEventsTaskDB != null) {
			getCalendarEventsTaskDB.cancel(true);
		}
		// A fresh task is needed each time because an AsyncTask runs only once.
		getCalendarEventsTaskDB = new GetCalendarEventsTaskDB(rubricList);
		AsyncHelper.startMyTask(getCalendarEventsTaskDB, rubricId);
	}

	public void setEventsMode(boolean eventsMode) {
		if (eventsMode) {
			currentMode = MODE_EVENTS;
			layoutCalendarEvents.setVisibility(View.VISIBLE);
			lvCalendarRubrics.setVisibility(View.GONE);
		} else {
			currentMode = MODE_RUBRICS;
			layoutCalendarEvents.setVisibility(View.GONE);
			lvCalendarRubrics.setVisibility(View.VISIBLE);
		}
	}

	public boolean isEventsMode() {
		return currentMode == MODE_EVENTS;
	}

	private void showProgress(boolean show) {
		if (pbAwaiting != null) {
			pbAwaiting.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	private void showQuestionary(boolean show) {
		if (layoutQuestionary != null) {
			layoutQuestionary.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	private void showFillDialog(boolean show) {
		if (layoutFillDialog != null) {
			layoutFillDialog.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	private void initFormActions() {
		// Each field gets its own validator instance for text changes and another for focus
		// changes.
		etName.addTextChangedListener(new NotEmptyValidator(etName));
		etPhone.addTextChangedListener(new PhoneValidator(etPhone));
		etEmail.addTextChangedListener(new EmailValidator(etEmail));
		etCity.addTextChangedListener(new NotEmptyValidator(etCity));
		etOrganization.addTextChangedListener(new NotEmptyValidator(etOrganization));
		etDuties.addTextChangedListener(new NotEmptyValidator(etDuties));

		etName.setOnFocusChangeListener(new NotEmptyValidator(etName));
		etPhone.setOnFocusChangeListener(new PhoneValidator(etPhone));
		etEmail.setOnFocusChangeListener(new EmailValidator(etEmail));
		etCity.setOnFocusChangeListener(new NotEmptyValidator(etCity));
		etOrganization.setOnFocusChangeListener(new NotEmptyValidator(etOrganization));
		etDuties.setOnFocusChangeListener(new NotEmptyValidator(etDuties));

		tvOK.setOnClickListener(new OnFormOkPressedListener());
		tvCancel.setOnClickListener(new OnFormCancelPressedListener());

		etDuties.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// && binds tighter than ||, so this is (a key event that is Enter) or the IME done
				// action.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						|| actionId == EditorInfo.IME_ACTION_DONE) {
					if (!lockSendButton) {
						checkFormAndSend();
					}
					// The action is consumed even while a send is locked.
					handled = true;
				}
				return handled;
			}
		});
	}

	private boolean isFormValid() {
		// Checks each focusable EditText in the questionnaire in order. An empty field gets a
		// required-field error and focus. The first field carrying any error, whether just set or
		// left by a validator, makes the method return false. Later fields are not checked.
		// Example: name filled, phone empty sets the phone error and stops there.
		List<View> possibleEditTextViews = layoutQuestionary.getFocusables(0);
		for (View possibleTextView : possibleEditTextViews) {
			if (!(possibleTextView instanceof EditText)) {
				continue;
			}
			String text = ((EditText) possibleTextView).getText() == null ? null
					: ((EditText) possibleTextView).getText().toString();
			if (TextUtils.isEmpty(text)) {
				((EditText) possibleTextView).setError("Поле обязательно для заполнения");
				((EditText) possibleTextView).setFocusableInTouchMode(true);
				((EditText) possibleTextView).requestFocus();
			}
			text = ((EditText) possibleTextView).getError() == null ? null
					: ((EditText) possibleTextView).getError().toString();
			if (!TextUtils.isEmpty(text)) {
				return false;
			}
		}
		return true;
	}

	private void checkFormAndSend() {
		if (isFormValid()) {
			lockSendButton = true;
			String baseUrl = "http://push.example/customers/add";
			StringBuilder sb = new StringBuilder(baseUrl);
			// Hyphens are stripped from name, city, organization and duties before joining them
			// with "-". Example: "Ann-Marie" and "Town" become "AnnMarie-Town-…".
			sb.append("?customer[name]=").append(encodeParam(etName.getText().toString().trim().replace("-", "")
					+ "-" + etCity.getText().toString().trim().replace("-", "")
					+ "-" + etOrganization.getText().toString().trim().replace("-", "")
					+ "-" + etDuties.getText().toString().trim().replace("-", "")))
					.append("&customer[email]=").append(encodeParam(etEmail.getText().toString()))
					.append("&customer[app]=").append(getActivity().getPackageName())
					.append("&customer[phone]=").append(encodeParam(etPhone.getText().toString()))
					.append("&customer[udid]=").append(MyApplication.getUDID());

			// Encodes spaces left in the parts appended without encodeParam, such as the package
			// name and UDID.
			String url = sb.toString().replaceAll(" ", "%20");
			// Only the base URL is logged, not the query with the form values.
			Logger.log("url: " + baseUrl);
			Downloader sendFormResult = new Downloader(getActivity(), new Downloader.Handler() {
				@Override
				public void error(String msg) {
					// Releasing the lock here lets the user retry after a failed request.
					lockSendButton = false;
					showProgress(false);
					Logger.error(msg);
					AlertDialog.show(AlertDialog.TYPE_ERROR, "Ошибка обработки запроса. Попробуйте позже");
				}

				@Override
				public void finished(InputStream is) {
					// On success the lock stays set, and the questionnaire is hidden.
					setUserRegistered();
					showProgress(false);
					showQuestionary(false);
				}
			}, Downloader.METHOD_GET, url, "", Downloader.TYPE_NOCACHE, 0, true);
			// The spinner is shown before the request starts and hidden in both handlers.
			showProgress(true);
			AsyncHelper.startMyTask(sendFormResult);
		}
	}

	// Percent-encodes a query parameter value, keeping spaces as %20
	private static String encodeParam(String value) {
		try {
			// URLEncoder produces form encoding, where space becomes "+"; a literal "+" in the
			// input is already "%2B", so only spaces are rewritten. Example: "a b+c" becomes
			// "a%20b%2Bc".
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a required charset in Java, so this branch only satisfies the checked
			// exception; it returns the value unencoded.
			return value;
		}
	}

	private boolean isUserRegistered() {
		// The preference file name comes from a string resource; a missing "user_registered" key
		// means not registered.
		return getActivity().getSharedPreferences(getActivity().getString(R.string.app_preferences),
				Context.MODE_PRIVATE).getBoolean("user_registered", false);
	}

	private void setUserRegistered() {
		SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getString(R.string.app_preferences),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean("user_registered", true);
		// The field and the current events adapter are updated as well, so open lists reflect
		// registration without reloading.
		userRegistered = true;
		if (lvCalendarEvents != null && lvCalendarEvents.getAdapter() != null) {
			try {
				((CalendarEventsAdapter) lvCalendarEvents.getAdapter()).setUserRegistered(true);
			} catch (Exception e) {
				Logger.error(e.toString() + " " + e.getMessage());
			}
		}
		// commit writes synchronously on the calling thread.
		edit.commit();
	}

	@Override
	public void onUnregisteredBellClick() {
		showFillDialog(true);
	}

	private class OnFormOkPressedListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Ignores taps while a send is in flight.
			if (!lockSendButton) {
				checkFormAndSend();
			}
		}
	}

	private class OnFormCancelPressedListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			showQuestionary(false);
		}
	}

	/**
	 * One class serves all three date tabs; deselecting everything first leaves only the tapped
	 * tab highlighted.
	 */
	class EventsMenuSelectedListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			deselectAllMenuButtons();
			selectTab((TextView) v);
		}
	}

	/**
	 * Params are the rubric id as a string, or null for all rubrics, followed by the date query.
	 * oneRubric records which case applies, for the adapter.
	 */
	class GetCalendarEventsTask extends AsyncTask<String, Void, List<CalendarEvent>> {

		List<CalendarRubric> rubricList;
		boolean oneRubric = false;

		public GetCalendarEventsTask(List<CalendarRubric> rubricList) {
			this.rubricList = rubricList;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<CalendarEvent> doInBackground(String... params) {
			String rubricId = params[0];
			String date = params[1];
			oneRubric = rubricId != null;
			MobileJService mjs = new MobileJService();
			// Every fetched event is saved through getCedb() before returning, so later database
			// loads can show it.
			List<CalendarEvent> result = mjs.getCalendarEvents(rubricId, date);
			if (result != null) {
				for (CalendarEvent ce : result) {
					MyApplication.getCedb().createCalendarEvent(ce);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<CalendarEvent> result) {
			showProgress(false);

			// With a rubric list, only events whose rubric id is in the list are kept, and each
			// gets that rubric's name. Example: list {1, 2} and events in rubrics 1 and 3 keep
			// only the rubric 1 event.
			if (rubricList != null && result != null) {
				Iterator<CalendarEvent> iter = result.iterator();
				events:
				while (iter.hasNext()) {
					CalendarEvent event = iter.next();
					for (CalendarRubric cr : rubricList) {
						if (event.getRubricId() == cr.getId()) {
							event.setRubricName(cr.getName());
							continue events;
						}
					}
					iter.remove();
				}
			}
			// A null result leaves the adapter from the database load in place.
			if (result != null) {
				CalendarEventsAdapter cea = new CalendarEventsAdapter(result, getActivity(), oneRubric,
						userRegistered, CalendarFragment.this);
				lvCalendarEvents.setAdapter(cea);
			}
		}
	}

	/**
	 * Loads stored events for the selected date filter and rubric scope, shows them, and then
	 * starts the network task with the same date query.
	 */
	class GetCalendarEventsTaskDB extends AsyncTask<Integer, Void, List<CalendarEvent>> {

		private List<CalendarRubric> rubricList;
		private int rubricId;
		private String dateQuery;

		public GetCalendarEventsTaskDB(List<CalendarRubric> rubricList) {
			this.rubricList = rubricList;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<CalendarEvent> doInBackground(Integer... params) {
			// params[0] is the rubric id from showAllEvents, -1 when a list of rubrics is shown.
			rubricId = params[0];
			SimpleDateFormat sdfOutFull = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			List<CalendarEvent> calendarEvents = new ArrayList<>();
			// Months are queried as "yyyy-MM" from currentMonthStr and single days as
			// "yyyy-MM-dd"; any other dateSelected leaves the list empty.
			switch (dateSelected) {
				case DATE_MONTH:
					dateQuery = currentMonthStr;
					if (!singleRubricMode) {
						calendarEvents = MyApplication.getCedb().getAllEventsForMonth(dateQuery);
					} else {
						calendarEvents = MyApplication.getCedb().getEventsForMonthRubric(dateQuery, rubricId);
					}
					break;
				case DATE_TODAY:
					dateQuery = sdfOutFull.format(new Date());
					if (!singleRubricMode) {
						calendarEvents = MyApplication.getCedb().getAllEventsForDate(dateQuery);
					} else {
						calendarEvents = MyApplication.getCedb().getEventsForDateRubric(dateQuery, rubricId);
					}
					break;
				case DATE_TOMORROW:
					Calendar today = Calendar.getInstance();
					today.add(Calendar.DATE, 1);
					dateQuery = sdfOutFull.format(new Date(today.getTimeInMillis()));
					if (!singleRubricMode) {
						calendarEvents = MyApplication.getCedb().getAllEventsForDate(dateQuery);
					} else {
						calendarEvents = MyApplication.getCedb().getEventsForDateRubric(dateQuery, rubricId);
					}
					break;
				default:
					break;
			}

			// Keeps only events whose rubric id is in the list; unlike the network task, rubric
			// names are not filled in.
			if (rubricList != null) {
				Iterator<CalendarEvent> iter = calendarEvents.iterator();
				events:
				while (iter.hasNext()) {
					CalendarEvent event = iter.next();
					for (CalendarRubric cr : rubricList) {
						if (event.getRubricId() == cr.getId()) {
							continue events;
						}
					}
					iter.remove();
				}
			}
			return calendarEvents;
		}

		@Override
		protected void onPostExecute(List<CalendarEvent> calendarEvents) {
			Logger.log("Loaded " + calendarEvents.size() + " cached results");
			CalendarEventsAdapter cea = new CalendarEventsAdapter(calendarEvents, getActivity(),
					singleRubricMode, userRegistered, CalendarFragment.this);
			lvCalendarEvents.setAdapter(cea);
			// The spinner stays up while the network fetch runs if nothing was stored.
			if (cea.getCount() == 0) {
				showProgress(true);
			}
			// Passes the same dateQuery so both loads cover the same period; the rubric id is sent
			// as a string only in single-rubric mode.
			AsyncHelper.startMyTask(getCalendarEventsTask, singleRubricMode ? String.valueOf(rubricId) : null, dateQuery);
		}
	}

	class GetCalendarRubricsTask extends AsyncTask<Void, Void, List<CalendarRubric>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<CalendarRubric> doInBackground(Void... params) {
			MobileJService mjs = new MobileJService();
			List<CalendarRubric> result = mjs.getCalendarRubrics();
			if (result != null) {
				// Each fetched rubric is matched by id against calendarRubrics as loaded earlier:
				// a match is updated in place, and any other rubric is created. All rubrics are
				// then read back from the store.
				rubrics:
				for (CalendarRubric cr : result) {
					for (CalendarRubric crStored : calendarRubrics) {
						if (crStored.getId() == cr.getId()) {
							MyApplication.getCrdb().updateCalendarRubric(cr);
							continue rubrics;
						}
					}
					MyApplication.getCrdb().createCalendarRubric(cr);
				}
			}
			return MyApplication.getCrdb().getAllRubrics();
		}

		@Override
		protected void onPostExecute(List<CalendarRubric> result) {
			showProgress(false);
			calendarRubrics = result;

			// Only popRubrics is rebuilt, and the adapter is replaced only on the popular or all
			// tab; the favourites tab keeps its current adapter.
			popRubrics.clear();
			for (CalendarRubric cr : calendarRubrics) {
				if (cr.isPopular()) {
					popRubrics.add(cr);
				}
			}
			if (tabSelected == TAB_POPULAR) {
				cra = new CalendarRubricsAdapter(getActivity(), popRubrics);
				lvCalendarRubrics.setAdapter(cra);
			} else if (tabSelected == TAB_ALL) {
				cra = new CalendarRubricsAdapter(getActivity(), calendarRubrics);
				lvCalendarRubrics.setAdapter(cra);
			}
		}
	}

	/**
	 * Reads all stored rubrics in the background; its onPostExecute applies nothing to the screen.
	 */
	@Deprecated
	class GetCalendarRubricsTaskDB extends AsyncTask<Void, Void, List<CalendarRubric>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<CalendarRubric> doInBackground(Void... params) {
			return MyApplication.getCrdb().getAllRubrics();
		}

		@Override
		protected void onPostExecute(List<CalendarRubric> result) {
		}
	}

}
