package velrono.pz.com.xfmoney.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import velrono.pz.com.xfmoney.activities.ItemListActivity;
import velrono.pz.com.xfmoney.entities.CategoryEntity;
import velrono.pz.com.xfmoney.net.NetworkHandler;

import java.util.ArrayList;

/**
 * Banner pages over a shared list. While there are banners the page count is unbounded, so the
 * pager can keep advancing; page p shows banner p % size. A tap opens that banner's category.
 */
public class BannerAdapter extends PagerAdapter {
    private Context mContext;
    private ArrayList<CategoryEntity> mDatas;

    public BannerAdapter(Context context, ArrayList<CategoryEntity> datas) {
        mContext = context;
        mDatas = datas;
    }

    @Override
    public int getCount() {
        return mDatas.isEmpty() ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public int getItemPosition(Object object) {
        // Rebuilds the pages when the list is replaced.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final CategoryEntity entity = mDatas.get(position % mDatas.size());
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        NetworkHandler.getInstance().setImage(entity.imageUrl, imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent itemIntent = new Intent(mContext, ItemListActivity.class);
                itemIntent.putExtra(ItemListActivity.CATEGORY_ENTITY, entity);
                mContext.startActivity(itemIntent);
            }
        });
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
