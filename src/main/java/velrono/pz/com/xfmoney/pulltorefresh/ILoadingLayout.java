package velrono.pz.com.xfmoney.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {

	/**
	 * 设置“刷新标签”，刷新未正式开始时将显示。
	 * 
	 * @param pullLabel
	 */
	public void setPullLabel(CharSequence pullLabel);

	/**
	 * Sets the drawable shown beside the labels while pulling or refreshing.
	 */
	public void setLoadingDrawable(Drawable drawable);

	/**
	 * 设置“刷新”标签，刷新正式开始时将显示。
	 * 
	 * @param refreshingLabel
	 *            “刷新”的标签
	 */
	public void setRefreshingLabel(CharSequence refreshingLabel);

	/**
	 * 设置"释放刷新"标签，在下拉的过程中达到执行刷新的状态时将显示。
	 * 
	 * @param releaseLabel
	 *            “释放刷新”标签
	 */
	public void setReleaseLabel(CharSequence releaseLabel);

	/**
	 * Sets the text that reports when the last refresh happened.
	 */
	public void setLastUpdatedLabel(CharSequence label);

	/**
	 * 设置显示不同标签的文字样式.
	 * 
	 * @param tf
	 *            Typeface
	 */
	public void setTextTypeface(Typeface tf);

}
