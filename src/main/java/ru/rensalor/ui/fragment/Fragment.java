/*
 * Base fragment that stores an action bar and a font-size range for subclasses, and gives empty
 * search and restart hooks to override. Its back handling hides an overlay with the id name
 * read_article_overlay if it is visible, and reports whether it did.
 */
package ru.rensalor.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import ru.rensalor.ui.widget.ActionBar;

public class Fragment extends android.support.v4.app.Fragment implements BackPressedListener
{
    protected static int FONT_CHANGE_STEP = 2;
    protected ActionBar action_bar = null;
    protected int font_type_from = 0;
    protected int font_type_to = 0;


    public static android.support.v4.app.Fragment instantiate( Context context, String fname, Bundle args )
    {
        return Fragment.instantiateFragment( context, fname, args );
    }


    public static Fragment instantiateFragment( Context context, String fname, Bundle args )
    {
        // The cast throws ClassCastException if fname names a support fragment that does not
        // extend this class.
        return (Fragment)android.support.v4.app.Fragment.instantiate( context, fname, args );
    }


    public void setActionBar( ActionBar bar )
    {
        action_bar = bar;
    }


    public void setFontSize( int type_from, int type_to )
    {
        font_type_from = type_from;
        font_type_to = type_to;
    }


    public void search( String search )
    {
    }


    public void restart()
    {
    }


    @Override
    public boolean backPressed()
    {
        // getView() must already exist, so this only works after the view is created. If the
        // layout has no such overlay, the null check makes the method return false.
        ViewGroup read_article_overlay = (ViewGroup)getView().findViewById(getResources().getIdentifier("read_article_overlay", "id", getActivity().getPackageName()));
        if(read_article_overlay != null && read_article_overlay.getVisibility() == View.VISIBLE)
        {
            read_article_overlay.setVisibility(View.GONE);

            return( true );
        }

        return( false );
    }


    @Override
    public void onHiddenChanged( boolean hidden )
    {
        super.onHiddenChanged(hidden);
    }
}
