package ru.pelnevia.magazinecatalog.utils.validators;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Checks a field each time its text changes; subclasses say what a valid text is and mark the
 * field with an error when it is not.
 */
public abstract class TextValidator implements TextWatcher {
    private final TextView textView;

    public TextValidator(TextView textView) {
        this.textView = textView;
    }

    public abstract boolean validate(TextView textView, String text);

    @Override
    public final void afterTextChanged(Editable s) {
        validate(textView, textView.getText().toString());
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
