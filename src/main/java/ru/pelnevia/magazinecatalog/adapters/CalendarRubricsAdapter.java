/*
 * Lists calendar rubrics, each with a name and a favorite toggle icon. The rubric list is used as
 * passed, and getView binds the rubric at each position. A tap on the icon updates the in-memory
 * rubric and its database record through MyApplication.getCrdb(), shows a notification, and swaps
 * in the opposite listener, so the same view can be toggled repeatedly without a rebind. Only
 * removals are reported to the optional OnFavoritesRemovedListener, together with the row
 * position.
 */
package ru.pelnevia.magazinecatalog.adapters;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.telrador.calendar.uvtd.R;
import ru.rensalor.ui.widget.Notification;
import ru.pelnevia.magazine3.MyApplication;
import ru.pelnevia.magazinecatalog.model.CalendarRubric;

public class CalendarRubricsAdapter extends BaseAdapter {

	private Activity m_activity;
    private List<CalendarRubric> calendarRubrics;

    private Typeface fontRegular;
    /**
     * Optional, and null means removals are not reported.
     */
    private OnFavoritesRemovedListener onFavoritesRemovedListener;

    /**
     * The regular font is loaded once here and applied to every row name.
     */
    public CalendarRubricsAdapter(FragmentActivity context, List<CalendarRubric> calendarRubrics) {	
    	this.m_activity = context;
    	this.calendarRubrics = calendarRubrics;

        String strFont = m_activity.getResources().getString(R.string.font_roman);
        fontRegular = Typeface.createFromAsset(m_activity.getAssets(), strFont);
    }
    
	@Override
	public int getCount() {
		return calendarRubrics.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		if (view == null) {
			final LayoutInflater mInflater = LayoutInflater.from(m_activity);
			view = mInflater.inflate(R.layout.calendar_rubric_row, parent, false);
		}
		// A freshly inflated view has no tag, so a holder is created once and stored for reuse.
		CalendarRubricsViewHolder holder = (CalendarRubricsViewHolder) view.getTag();
		if (holder == null) {
			holder = new CalendarRubricsViewHolder(view);
			view.setTag(holder);
		}
		
		CalendarRubric cRubric = calendarRubrics.get(position);

		holder.tvName.setTypeface(fontRegular);
        holder.tvName.setPaintFlags(holder.tvName.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        holder.tvName.setText(cRubric.getName());

        // Icon and listener are both reassigned on every bind because a recycled view keeps the
        // previous row's listener.
        if (cRubric.isFavorited()) {
        	holder.ivFav.setImageResource(R.drawable.favorites_added);
        	holder.ivFav.setOnClickListener(new OnFavoritesRemoveClick(position));
        } else {
        	holder.ivFav.setImageResource(R.drawable.favorites_removed);
        	holder.ivFav.setOnClickListener(new OnFavoritesAddClick(position));
        }
        
        return view;
	}
	
	class CalendarRubricsViewHolder {

		TextView tvName;
		ImageView ivFav;

		public CalendarRubricsViewHolder(View base) {
			tvName = (TextView) base.findViewById(R.id.rubric_name);
			ivFav = (ImageView) base.findViewById(R.id.ivFav);
		}
	}
	
	/**
	 * The position is captured at bind time and used as the list index when the icon is tapped.
	 */
	class OnFavoritesRemoveClick implements View.OnClickListener {
        int position;
        
        public OnFavoritesRemoveClick(int pos) {
			this.position = pos;
		}

        @Override
		public void onClick(View v) {
        	((ImageView) v).setImageResource(R.drawable.favorites_removed);
            // The in-memory rubric's flag follows the database, so a rebind shows the new state.
            calendarRubrics.get(position).setFavorited(false);
            MyApplication.getCrdb().setFavorited(calendarRubrics.get(position).getId(), false);
            Notification.show(Notification.FAVORITES_REMOVED);
            // Called after the database update, so the listener sees the rubric already
            // unfavorited.
            if (onFavoritesRemovedListener != null) {
            	onFavoritesRemovedListener.onFavoritesRemoved(position);
            }
            // The same view now adds the favorite on its next tap.
            v.setOnClickListener(new OnFavoritesAddClick(position));
        }
    }
	
	class OnFavoritesAddClick implements View.OnClickListener {
        int position;
        
        public OnFavoritesAddClick(int pos) {
			this.position = pos;
		}

        @Override
		public void onClick(View v) {
        	((ImageView) v).setImageResource(R.drawable.favorites_added);
            calendarRubrics.get(position).setFavorited(true);
            MyApplication.getCrdb().setFavorited(calendarRubrics.get(position).getId(), true);
            Notification.show(Notification.FAVORITES_ADDED);
            // The same view now removes the favorite on its next tap. Adding notifies no listener.
            v.setOnClickListener(new OnFavoritesRemoveClick(position));
        }
    }
    
	public interface OnFavoritesRemovedListener {
    	public void onFavoritesRemoved(int pos);
    }

	/**
	 * Replaces any earlier listener, and passing null stops the removal callbacks.
	 */
	public void setOnFavoritesRemovedListener(OnFavoritesRemovedListener onFavoritesRemovedListener) {
		this.onFavoritesRemovedListener = onFavoritesRemovedListener;
	}
}
