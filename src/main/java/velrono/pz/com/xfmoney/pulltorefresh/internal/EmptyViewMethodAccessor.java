/*
 * Declares the two ways to attach a view that is shown when there is nothing to display.
 */
package velrono.pz.com.xfmoney.pulltorefresh.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {

	public void setEmptyView(View emptyView);

	public void setEmptyViewInternal(View emptyView);

}
