// Stand-in for the MaskedEditText library (no registry serves it): a phone field with the mask
// +7 (###) ###-##-##, whose getRawText() gives what the user typed without the mask's characters.
package br.com.sapereaude.maskedEditText;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class MaskedEditText extends EditText {

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getRawText() {
        String text = getText().toString();
        if (text.startsWith("+7")) {
            text = text.substring(2);
        }
        return text.replaceAll("[ ()\\-]", "");
    }
}
