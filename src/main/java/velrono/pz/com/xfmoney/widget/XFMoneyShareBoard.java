/*
 * Builds a full-width popup holding a vertical layout of three buttons: share, copy link and
 * cancel. Callers pass the text and the link through the six-argument showAtLocation, which stores
 * them before showing, so onClick always reads the values of the latest show. Every press, cancel
 * included, ends by dismissing the popup.
 */
package velrono.pz.com.xfmoney.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

/**
 * Bottom popup offering to share a text to other apps, copy its link, or cancel.
 */
public class XFMoneyShareBoard extends PopupWindow implements View.OnClickListener {

    private Context mContext;
    private Button mShareButton;
    private Button mCopyButton;
    private String mContent;
    private String mUrl;

    public XFMoneyShareBoard(Context context) {
        super(context);
        mContext = context;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        mShareButton = addButton(layout, "分享给好友");
        mCopyButton = addButton(layout, "复制链接");
        addButton(layout, "取消");
        setContentView(layout);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable with a non-null background lets a tap outside or
        // the back key close the popup.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private Button addButton(LinearLayout layout, String text) {
        Button button = new Button(mContext);
        button.setText(text);
        // Every button reports to the board itself, and onClick tells them apart by identity; the
        // cancel button is kept in no field, so it matches neither branch and only dismisses.
        button.setOnClickListener(this);
        layout.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * Stores content and url before showing because onClick reads them later; the inherited
     * four-argument overload alone would leave the previous values, or null on a first show.
     */
    public void showAtLocation(View parent, int gravity, int x, int y, String content, String url) {
        mContent = content;
        mUrl = url;
        showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void onClick(View v) {
        if (v == mShareButton) {
            // The callers' content already ends with the link; it is added only when missing.
            String text = mContent.contains(mUrl) ? mContent : mContent + " " + mUrl;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // Wrapping the send intent in a chooser makes the system ask which app gets the text.
            mContext.startActivity(Intent.createChooser(intent, "分享到"));
        } else if (v == mCopyButton) {
            ClipboardManager clipboard = (ClipboardManager) mContext
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip holds the link alone, without the content text.
            clipboard.setPrimaryClip(ClipData.newPlainText("url", mUrl));
            Toast.makeText(mContext, "链接已复制", Toast.LENGTH_SHORT).show();
        }
        dismiss();
    }
}
