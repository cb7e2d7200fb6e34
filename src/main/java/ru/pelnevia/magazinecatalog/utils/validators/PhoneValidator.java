/*
 * Checks a text field for a phone number written as +7 followed by ten digits, on focus loss or on
 * a direct validate call, reporting failures through the field's error.
 */
package ru.pelnevia.magazinecatalog.utils.validators;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Валидация телефона
 */
public class PhoneValidator extends TextValidator implements View.OnFocusChangeListener {
    public PhoneValidator(TextView textView) {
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
        } else if (!text.matches("^(\\+7){1}[0-9]{10}$")) {
            textView.setError("Неверный формат телефонного номера");
            return false;
        } else {
            textView.setError(null);
            return true;
        }
    }
}
