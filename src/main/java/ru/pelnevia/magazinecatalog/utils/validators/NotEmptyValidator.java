/*
 * Marks a text field as required: on losing focus, or on a direct validate call, an empty field
 * gets an error message and a false result.
 */
package ru.pelnevia.magazinecatalog.utils.validators;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Валидация на непустое значение поля
 */
public class NotEmptyValidator extends TextValidator implements View.OnFocusChangeListener {
    public NotEmptyValidator(TextView textView) {
        super(textView);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            validate((TextView) v, ((TextView) v).getText().toString());
        }
    }

    @Override
    public boolean validate(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setError("Поле обязательно для заполнения");
            return false;
        } else {
            // Passing null removes a message left by an earlier failed check.
            textView.setError(null);
            return true;
        }
    }
}
