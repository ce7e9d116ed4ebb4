package net.nordalor.karaoke.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Password input: the text is masked, and the hint keeps the normal typeface instead of the
 * monospace one a password input type sets.
 */
public class CustomPasswordEditText extends EditText {

    public CustomPasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        Typeface typeface = getTypeface();
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        setTypeface(typeface);
        setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
}
