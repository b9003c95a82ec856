/*
 * Shows a list of slideMenu entries in the side menu, displaying only each entry's title. The
 * entries come from setSlideMenuList. Until that call, or if it passes null, the count is zero and
 * getItem returns null, so the adapter can be attached early. getItemId returns each entry's own
 * id.
 */
package jp.co.elbelia.sanseidoapp.ListItems;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.elbelia.sanseidoapp.R;

public class slideMenuAdapter extends BaseAdapter {

    Context mContext = null;
    LayoutInflater mLayoutInflater = null;

    ArrayList<slideMenu> slideMenuList;

    public slideMenuAdapter(Context context) {
        this.mContext = context;
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setSlideMenuList(ArrayList<slideMenu> slidemenudata) {
        slideMenuList = slidemenudata;
    }

    @Override
    public int getCount() {
        // Because of this null check, the adapter reports no rows, and so getView is not called,
        // until a list is set.
        return (slideMenuList != null) ? slideMenuList.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return (slideMenuList != null) ? slideMenuList.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return (slideMenuList != null) ? slideMenuList.get(i).getId() : 0;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {

        // A new row is inflated on every call and convertView is not reused; the row shows only
        // the entry's title.
        View view = mLayoutInflater.inflate(R.layout.menu_item, parent, false);

        ((TextView)view.findViewById(R.id.menu_text)).setText(slideMenuList.get(position).getTitle());

        return view;
    }
}
