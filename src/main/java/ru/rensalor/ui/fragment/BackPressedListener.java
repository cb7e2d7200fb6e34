/*
 * Lets a screen consume a back press; returning true reports it handled.
 */
package ru.rensalor.ui.fragment;

public interface BackPressedListener
{
    boolean backPressed();
}
