/*
 * Checks that a text field holds a non-empty, well-formed e-mail address, on focus loss or on a
 * direct validate call, showing the reason as the field's error or clearing it on success.
 */
package ru.pelnevia.magazinecatalog.utils.validators;

import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

/**
 * Валидация email
 */
public class EmailValidator extends TextValidator implements View.OnFocusChangeListener {
    public EmailValidator(TextView tv) {
        super(tv);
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
        } else if (!Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
            textView.setError("Неверный формат e-mail");
            return false;
        } else {
            textView.setError(null);
            return true;
        }
    }
}
