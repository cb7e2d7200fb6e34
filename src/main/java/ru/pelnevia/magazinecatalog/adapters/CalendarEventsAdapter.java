/*
 * Binds calendar events into list rows. Each row shows a formatted date, a title, an HTML
 * description and a bell icon. The bell is on when the device calendar already holds an event with
 * an equal title and an equal date string. Device calendar events are read into a cached list at
 * construction and again by updateBuiltInEvents, and getView checks each row against that cache.
 * Tapping an off bell opens the system calendar editor prefilled with the event, unless the user
 * is unregistered and a Callbacks is set. Tapping an on bell deletes the device event, rereads the
 * cache and swaps the row's listener back to insert.
 */
package ru.pelnevia.magazinecatalog.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.telrador.calendar.uvtd.R;
import ru.pelnevia.magazine3.ui.FragmentsActivity;
import ru.pelnevia.magazinecatalog.debug.Logger;
import ru.pelnevia.magazinecatalog.model.BuiltinCalendarEvent;
import ru.pelnevia.magazinecatalog.model.CalendarEvent;
import ru.pelnevia.magazinecatalog.utils.CalendarUtility;
import ru.pelnevia.magazinecatalog.utils.HTMLHelper;

public class CalendarEventsAdapter extends ArrayAdapter<CalendarEvent> {

    private Activity activity;
    private List<CalendarEvent> calendarEvents;
    private Typeface fontBold;
    private Typeface fontRegular;
    private List<BuiltinCalendarEvent> androidCalendarEvents;
    /**
     * Chooses the row title: true shows the event name rendered from HTML, false shows the rubric
     * name in upper case under the Russian locale. The four-argument constructor leaves it true.
     */
    private boolean isOneRubric = true;
    private Callbacks mFragment;
    /**
     * Read when the bell is tapped, not when the row is bound, so setUserRegistered also affects
     * listeners already attached.
     */
    private boolean userRegistered;

    /**
     * Fonts come from asset paths named by string resources. The device calendar is read here
     * because getView iterates androidCalendarEvents, which would otherwise still be null on the
     * first bind.
     */
    public CalendarEventsAdapter(List<CalendarEvent> calendarEvents, Activity activity, boolean userRegistered, Callbacks fragment) {
        super(activity, R.layout.calendar_event_item, calendarEvents);
        this.userRegistered = userRegistered;
        this.calendarEvents = calendarEvents;
        this.activity = activity;

        mFragment = fragment;

        String strFont = activity.getResources().getString(R.string.font_roman);
        fontRegular = Typeface.createFromAsset(activity.getAssets(), strFont);
        String strFontBold = activity.getResources().getString(R.string.font_bold);
        fontBold = Typeface.createFromAsset(activity.getAssets(), strFontBold);

        updateBuiltInEvents();
    }

    /**
     * Delegates first and then overrides isOneRubric, because the other constructor leaves the
     * field at its default of true.
     */
    public CalendarEventsAdapter(List<CalendarEvent> calendarEvents,
            Activity activity, boolean isOneRubric, boolean userRegistered, Callbacks fragment) {
        this(calendarEvents, activity, userRegistered, fragment);
        this.isOneRubric = isOneRubric;
    }

    /**
     * Returning false disables list-item selection for every row, so only the bell's own click
     * listener reacts to taps.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its CalendarViewHolder in the view tag, so findViewById runs only
        // once per inflated row.
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(R.layout.calendar_event_item, parent, false);
        }

        CalendarViewHolder holder;
        if (row.getTag() == null) {
        	holder = new CalendarViewHolder(row);
        	row.setTag(holder);
        } else {
        	holder = (CalendarViewHolder) row.getTag();
        }

        // With an empty list nothing is bound and the row is returned as inflated or recycled.
        if (!calendarEvents.isEmpty()) {
            CalendarEvent calendarEvent = calendarEvents.get(position);

            // Stays null when the event has no date or it fails to parse; the bell listeners then
            // receive null and the insert keeps the current time as its begin time.
            Date date = null;
            if (calendarEvent.getDate() != null) {
                holder.tvDate.setVisibility(View.VISIBLE);

                // The source format is year-month-day digits, parsed under a fixed US locale so
                // the result does not depend on the device locale. The output pattern gives the
                // day and the full month name in Russian.
                SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                try {
                    date = sdfIn.parse(calendarEvent.getDate());
                } catch (ParseException e) {
                    Logger.error(e.toString());
                }

                SimpleDateFormat sdfOut = new SimpleDateFormat("dd MMMM", new Locale("ru"));
                // On a parse failure the date view is hidden, as for an event without a date.
                if (date != null) {

                    String strDate = sdfOut.format(date);
                    holder.tvDate.setText(strDate);
                    holder.tvDate.setTypeface(fontBold);
                    // OR-ing the flag keeps the paint flags the view already has. The same pattern
                    // is used for the title and the description.
                    holder.tvDate.setPaintFlags(holder.tvDate.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                } else {
                    holder.tvDate.setVisibility(View.GONE);
                }
            } else {
            	holder.tvDate.setVisibility(View.GONE);
            }

            holder.tvTitle.setTypeface(fontBold);
            holder.tvTitle.setPaintFlags(holder.tvTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            if (isOneRubric) {
                holder.tvTitle.setText(Html.fromHtml(calendarEvent.getName()));
            } else {
            	holder.tvTitle.setText(calendarEvent.getRubricName().toUpperCase(new Locale("ru")));
            }

            // The description is rendered from HTML, and then HTMLHelper removes the underlines
            // from the resulting text.
            holder.tvDescription.setText(Html.fromHtml(calendarEvent.getDescription()));
            stripUnderlines(holder.tvDescription);

            holder.tvDescription.setTypeface(fontRegular);
            holder.tvDescription.setPaintFlags(holder.tvDescription.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

            // Look for a matching event already present in the device calendar
            BuiltinCalendarEvent builtEvent = null;
            // Linear scan of the cached device events, and the first match wins. Both the title
            // and the date string must be equal.
            for (BuiltinCalendarEvent biEvent : androidCalendarEvents) {
            	if (biEvent.getTitle().equals(calendarEvent.getName()) && biEvent.getDate().equals(calendarEvent.getDate())) {
            		builtEvent = biEvent;
            		break;
            	}
            }
            // The icon and the listener are reset on every bind because a recycled view still
            // carries the previous row's listener.
            holder.ivBell.setImageResource(builtEvent != null ? R.drawable.ic_bell_on : R.drawable.ic_bell_off);
            if (builtEvent == null) {
            	holder.ivBell.setOnClickListener(new OnInsertClickListener(date, calendarEvent));
            } else {
            	holder.ivBell.setOnClickListener(new OnDeleteClickListener(builtEvent, date, calendarEvent));
            }
        }
        return row;
    }

    /**
     * Only replaces the cache and does not call notifyDataSetChanged, so visible rows change only
     * when they are rebound.
     */
    public void updateBuiltInEvents() {
        androidCalendarEvents = CalendarUtility.readCalendarEvent(activity);
    }

    /**
     * Holds the parsed date, which may be null, and the event, so that an all-day calendar entry
     * can be built on tap.
     */
    class OnInsertClickListener implements View.OnClickListener {

        private Date date;
        private CalendarEvent calendarEvent;

        public OnInsertClickListener(Date date, CalendarEvent calendarEvent) {
            this.date = date;
            this.calendarEvent = calendarEvent;
        }

        @Override
        public void onClick(View v) {

            // An unregistered user with no Callbacks set falls through to the insert path below.
            if (!userRegistered && mFragment != null) {
                mFragment.onUnregisteredBellClick();
            } else {
                // Defaults to the current time and is replaced by the parsed date only when there
                // is one.
                Calendar cal = Calendar.getInstance();
                if (date != null) {
                    cal.setTime(date);
                }
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra("title", calendarEvent.getName());
                intent.putExtra("description", Html.fromHtml(calendarEvent.getDescription()).toString());
                intent.putExtra("beginTime", cal.getTimeInMillis());
                intent.putExtra("allDay", true);
                // Tries ACTION_EDIT first. If no activity handles it, an ACTION_INSERT with
                // identical extras is sent. If that also fails, the store is opened, but only when
                // the Google Calendar package is absent. Any other exception is just logged.
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent insertIntent = new Intent(Intent.ACTION_INSERT);
                    insertIntent.setType("vnd.android.cursor.item/event");
                    insertIntent.putExtra("title", calendarEvent.getName());
                    insertIntent.putExtra("description", Html.fromHtml(calendarEvent.getDescription()).toString());
                    insertIntent.putExtra("beginTime", cal.getTimeInMillis());
                    insertIntent.putExtra("allDay", true);
                    try {
                        activity.startActivity(insertIntent);
                    } catch (ActivityNotFoundException insertNotFound) {
                        Logger.error(insertNotFound.toString());
                        //Calendar isn't found - let's install it.
                        if (!appInstalled("com.google.android.calendar")) {
                            installCalendar();
                        }
                    } catch (Exception insertFailure) {
                        Logger.error(insertFailure.toString() + " " + insertFailure.getMessage());
                    }
                } catch (Exception e) {
                    Logger.error(e.toString() + " " + e.getMessage());
                }
            }
        }
    }

    /**
     * Keeps the date and the event alongside the device event, so that after deletion it can
     * attach an insert listener for the same row.
     */
    class OnDeleteClickListener implements View.OnClickListener  {
    	private BuiltinCalendarEvent builtEvent;
    	private Date date;
        private CalendarEvent calendarEvent;
        
        OnDeleteClickListener(BuiltinCalendarEvent builtEvent, Date date, CalendarEvent calendarEvent) {
        	this.builtEvent = builtEvent;
        	this.date = date;
        	this.calendarEvent = calendarEvent;
        }

		@Override
		public void onClick(View v) {
            // Deletes by calendar id and title, then rereads the device calendar, so a rebound
            // row shows the event as gone.
            CalendarUtility.deleteEvent(activity, builtEvent.getCalendarId(), builtEvent.getTitle());
            updateBuiltInEvents();
            ((ImageView) v).setImageResource(R.drawable.ic_bell_off);
            v.setOnClickListener(new OnInsertClickListener(date, calendarEvent));
		}
    	
    }

    public interface OnFavoritesRemovedListener {
        void onFavRemoved(int position);
    }

    public interface OnFavoritesRemovedListenerID {
        void onFavRemovedID(String id);
    }

    /**
     * Public wrapper so callers can apply the same underline removal used for descriptions.
     */
    public void stripUnderlines(TextView textView) {
        HTMLHelper.stripUnderlines(textView);
    }

    /**
     * Opens the store page for the calendar app and then shows a toast through the host activity,
     * which is used as a FragmentsActivity. When no store app handles the intent, that activity
     * shows its "market not installed" message instead.
     */
    private void installCalendar() {
        Intent googleCalendarInstall = new Intent (Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.calendar"));
        try {
            activity.startActivity(googleCalendarInstall);
            ((FragmentsActivity) activity).showInstallCalendarToast();
        } catch (ActivityNotFoundException anfe) {
            ((FragmentsActivity) activity).showMarketNotInstalled();
        }
    }

    /**
     * Takes a package name and treats a NameNotFoundException from getPackageInfo as "not
     * installed".
     */
    private boolean appInstalled(String uri) {
        PackageManager packageManager = activity.getPackageManager();
        boolean app_installed;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

	/**
	 * Changes what bells already on screen do, with no rebind needed, because the listeners read
	 * the field at tap time.
	 */
	public void setUserRegistered(boolean userRegistered) {
		this.userRegistered = userRegistered;
	}

	/**
	 * Implemented by the host, which is told when an unregistered user taps an off bell.
	 */
	public interface Callbacks {
		void onUnregisteredBellClick();
	}
	
	class CalendarViewHolder {

		TextView tvTitle = null;
		TextView tvDate = null;
		TextView tvDescription = null;
		ImageView ivBell = null;

		public CalendarViewHolder(View base) {
			tvTitle = (TextView) base.findViewById(R.id.tvTitle);
			tvDate = (TextView) base.findViewById(R.id.tvDate);
			tvDescription = (TextView) base.findViewById(R.id.tvDescription);
			ivBell  = (ImageView) base.findViewById(R.id.ivBell);
		}
	}
	
}
