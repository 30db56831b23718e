/*
 * Prefixes every text set on the view with a red asterisk, unless a shared flag turns this off.
 * The flag is static, so one call affects all instances, but only for text set after the call.
 */
package velrono.pz.com.xfmoney.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class RedTextView extends TextView {

    private static boolean mAddRed = true;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RedTextView(Context context, AttributeSet attrs, int defStyleAttr,
                       int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public RedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RedTextView(Context context) {
        super(context);
    }

    public static void setAddRedOrNot(boolean addRed) {
        // Text already on screen is not rebuilt; it keeps or lacks its asterisk until setText runs
        // again.
        mAddRed = addRed;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (mAddRed) {
            // Null is shown as empty text, and the given text keeps its spans.
            SpannableStringBuilder builder = new SpannableStringBuilder("*")
                    .append(text == null ? "" : text);
            ForegroundColorSpan fcsRed = new ForegroundColorSpan(Color.RED);
            // The span covers only index 0 to 1, the asterisk. EXCLUSIVE_EXCLUSIVE stops text
            // inserted at either edge from turning red. For example, "Name" is shown as "*Name"
            // with only the star in red.
            builder.setSpan(fcsRed, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            super.setText(builder, BufferType.SPANNABLE);
        } else {
            super.setText(text, BufferType.SPANNABLE);
        }
    }
}
