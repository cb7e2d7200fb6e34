/*
 * Replaces fonts on text views with typefaces loaded from app assets, whose file names come from
 * string resources looked up by name. Three shared typefaces (regular, bold and italic) are loaded
 * lazily on the first call to inflate or to the two-argument set. Each view then gets the one that
 * matches its current style. setChild walks a view tree recursively so nested TextViews are
 * covered. The three-argument overloads instead apply one named font to a single view or to a
 * group's direct children.
 */
package ru.rensalor.ui.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.pelnevia.magazinecatalog.debug.Logger;

public class CustomFontHelper
{
    /**
     * Becomes true after the first load attempt, even a failed one, so loading is never retried
     * and any typeface that failed stays null.
     */
    private static boolean inited = false;
    private static Typeface regular = null;
    private static Typeface bold = null;
    private static Typeface italic = null;


    /**
     * Inflates the layout, then walks the new tree to swap fonts on every TextView in it, the
     * root included.
     */
    public static View inflate( LayoutInflater inflater, int resource, ViewGroup root, boolean attachToRoot )
    {
        if(!inited)
        {
            init( inflater.getContext() );
        }

        View view = inflater.inflate(resource, root, attachToRoot);
        // setChild only styles the children of the view it is given, so a root that is itself a
        // TextView needs this separate call.
        if(view instanceof TextView)
        {
            set( inflater.getContext(), (TextView)view );
        }
        setChild( inflater.getContext(), view );

        return( view );
    }


    public static TextView set( Context context, TextView view )
    {
        if(!inited)
        {
            init(context);
        }

        if(view != null)
        {
            Typeface tf = view.getTypeface();

            // Bold is checked before italic, so a bold-italic view gets the bold typeface. A view
            // with no typeface gets regular.
            if(tf != null && tf.isBold())
            {
                view.setTypeface(bold);
            }
            else if(tf != null && tf.isItalic())
            {
                view.setTypeface(italic);
            }
            else
            {
                view.setTypeface(regular);
            }
        }

        return( view );
    }


    public static TextView set(Context context, TextView view, String res_name)
    {
        if(view != null)
        {
            try
            {
                // An unknown res_name makes getIdentifier return 0, and getString then throws. The
                // catch leaves the view's font unchanged.
                String name = context.getResources().getString(context.getResources().getIdentifier(res_name, "string", context.getPackageName()));
                Typeface custom = Typeface.createFromAsset( context.getAssets(), name );
                view.setTypeface( custom );
            }
            catch(Exception ex)
            {
            }
        }

        return( view );
    }


    /**
     * Covers only direct children, not nested ones. A child that is not a TextView fails the cast
     * in the loop and is skipped.
     */
    public static ViewGroup set(Context context, ViewGroup viewgroup, String res_name)
    {
        if(viewgroup != null)
        {
            int count = viewgroup.getChildCount();
            for(int i = 0; i < count; i++)
            {
                try
                {
                    set(context, (TextView) viewgroup.getChildAt(i), res_name);
                }
                catch(Exception ex)
                {
                }
            }
        }

        return( viewgroup );
    }


    public static void setChild( Context context, View view )
    {
        if(view != null)
        {
            ViewGroup viewgroup = null;

            try
            {
                // A leaf view fails this cast and leaves viewgroup null, which ends the recursion
                // at that branch.
                viewgroup = (ViewGroup)view;
            }
            catch(ClassCastException ex)
            {
            }

            if(viewgroup != null)
            {
                int count = viewgroup.getChildCount();
                for(int i = 0; i < count; i++)
                {
                    try
                    {
                        TextView textview = (TextView)viewgroup.getChildAt(i);
                        CustomFontHelper.set( context, textview );
                    }
                    catch(ClassCastException ex)
                    {
                    }

                    // Recurses into every child, TextView or not, so containers at any depth are
                    // reached.
                    CustomFontHelper.setChild( context, viewgroup.getChildAt(i) );
                }
            }
        }
    }


    private static void init( Context context )
    {
        try
        {
            // Each typeface is loaded only while it is still null. An exception stops the block,
            // so a missing font_regular leaves bold and italic unloaded as well.
            if(regular == null)
            {
                regular = Typeface.createFromAsset( context.getAssets(), context.getResources().getString(context.getResources().getIdentifier("font_regular", "string", context.getPackageName())) );
            }

            if(bold == null)
            {
                bold = Typeface.createFromAsset( context.getAssets(), context.getResources().getString(context.getResources().getIdentifier("font_bold", "string", context.getPackageName())) );
            }

            if(italic == null)
            {
                italic = Typeface.createFromAsset( context.getAssets(), context.getResources().getString(context.getResources().getIdentifier("font_italic", "string", context.getPackageName())) );
            }
        }
        catch(Exception ex)
        {
            // The failure is only logged; callers go on with whichever typefaces were loaded.
            Logger.log("CustomFontHelper.init() " + ex.getMessage());
        }

        inited = true;
    }
}
