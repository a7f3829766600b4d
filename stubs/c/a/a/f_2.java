// Stand-in for the dialog library's dialog (its support-library dependencies are not served here;
// its shrunk names are kept because the callers use them). The builder makes a framework
// AlertDialog, with an input field when an input callback is given.
package c.a.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

public class f_2
{
    /** Input callback: runs on the positive button when the text length is inside the range. */
    public interface g_2
    {
        void a(f_2 dialog, CharSequence input);
    }

    /** Button callback: runs on either button with its kind. */
    public interface m
    {
        void a(f_2 dialog, b_2 which);
    }

    private AlertDialog dialog;

    public static class d_2
    {
        private final Context context;
        private CharSequence title;
        private CharSequence content;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private int iconRes;
        private int inputType;
        private int minLength;
        private int maxLength = Integer.MAX_VALUE;
        private int inputColor;
        private int titleColor;
        private int positiveColor;
        private int negativeColor;
        private boolean cancelable = true;
        private CharSequence hint;
        private CharSequence prefill;
        private g_2 inputCallback;
        private m buttonCallback;

        public d_2(Context context)
        {
            this.context = context;
        }

        /** Title. */
        public d_2 h(int titleRes)
        {
            return d(context.getText(titleRes));
        }

        public d_2 d(CharSequence title)
        {
            this.title = title;
            return this;
        }

        /** Content. */
        public d_2 a(int contentRes)
        {
            return a(context.getText(contentRes));
        }

        public d_2 a(CharSequence content)
        {
            this.content = content;
            return this;
        }

        /** Input type, as in android.text.InputType. */
        public d_2 c(int inputType)
        {
            this.inputType = inputType;
            return this;
        }

        /** Allowed input length and the input's colour. */
        public d_2 b(int minLength, int maxLength, int colorRes)
        {
            this.minLength = minLength;
            this.maxLength = maxLength;
            this.inputColor = colorRes;
            return this;
        }

        /** Title colour. */
        public d_2 j(int colorRes)
        {
            titleColor = colorRes;
            return this;
        }

        /** Positive button text. */
        public d_2 g(int textRes)
        {
            return c(context.getText(textRes));
        }

        public d_2 c(CharSequence text)
        {
            positiveText = text;
            return this;
        }

        /** Negative button text. */
        public d_2 e(int textRes)
        {
            return b(context.getText(textRes));
        }

        public d_2 b(CharSequence text)
        {
            negativeText = text;
            return this;
        }

        /** Positive button colour. */
        public d_2 f(int colorRes)
        {
            positiveColor = colorRes;
            return this;
        }

        /** Negative button colour. */
        public d_2 d(int colorRes)
        {
            negativeColor = colorRes;
            return this;
        }

        /** Icon. */
        public d_2 b(int iconRes)
        {
            this.iconRes = iconRes;
            return this;
        }

        public d_2 b(boolean cancelable)
        {
            this.cancelable = cancelable;
            return this;
        }

        public d_2 a(m callback)
        {
            buttonCallback = callback;
            return this;
        }

        /** Input field: hint, prefilled text and the callback. */
        public d_2 a(CharSequence hint, CharSequence prefill, g_2 callback)
        {
            this.hint = hint;
            this.prefill = prefill;
            this.inputCallback = callback;
            return this;
        }

        /** Builds and shows the dialog. */
        public f_2 c()
        {
            final f_2 result = new f_2();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (title != null)
            {
                SpannableString coloured = new SpannableString(title);
                if (titleColor != 0)
                {
                    coloured.setSpan(new ForegroundColorSpan(context.getColor(titleColor)), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
                builder.setTitle(coloured);
            }
            builder.setMessage(content);
            if (iconRes != 0)
            {
                builder.setIcon(iconRes);
            }
            builder.setCancelable(cancelable);
            final EditText input = inputCallback == null ? null : new EditText(context);
            if (input != null)
            {
                input.setInputType(inputType);
                input.setHint(hint);
                input.setText(prefill);
                if (inputColor != 0)
                {
                    input.setTextColor(context.getColor(inputColor));
                }
                builder.setView(input);
            }
            if (positiveText != null)
            {
                builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        if (buttonCallback != null)
                        {
                            buttonCallback.a(result, b_2.POSITIVE);
                        }
                        if (input != null)
                        {
                            CharSequence text = input.getText();
                            // Here out-of-range input is dropped silently, after the button
                            // callback has already run, and the AlertDialog closes on the button
                            // anyway. The library's dialog instead keeps the positive button
                            // disabled while the length is outside the range.
                            if (text.length() >= minLength && text.length() <= maxLength)
                            {
                                inputCallback.a(result, text);
                            }
                        }
                    }
                });
            }
            if (negativeText != null)
            {
                builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        if (buttonCallback != null)
                        {
                            buttonCallback.a(result, b_2.NEGATIVE);
                        }
                    }
                });
            }
            result.dialog = builder.show();
            if (positiveColor != 0 && positiveText != null)
            {
                result.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getColor(positiveColor));
            }
            if (negativeColor != 0 && negativeText != null)
            {
                result.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getColor(negativeColor));
            }
            return result;
        }
    }
}
