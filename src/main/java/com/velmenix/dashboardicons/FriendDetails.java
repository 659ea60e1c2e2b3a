/*
 * Lists one row for each user id passed in the "userIds" argument, keeping "tripIds" alongside for
 * the adapter. Rows are inflated from lv_friend_detail and their views are cached in a ViewHolder,
 * but getView writes nothing into them. When no "userIds" array arrives, no adapter is set.
 */
package com.velmenix.dashboardicons;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.R;

public class FriendDetails extends CommonFragment {
    ListView lv;
    ViewHolder holder;
    String[] userIds,tripIds;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_friends_detail, null);
       // Arguments are optional; without them, or without either key, the arrays stay null.
       Bundle b = getArguments();
        if(b != null) {
            userIds = b.getStringArray("userIds");
            tripIds = b.getStringArray("tripIds");
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
       // lv comes from init. The adapter is set only when userIds exists, while tripIds may still
       // be null.
       if(userIds != null){
           for (String s: userIds){
           }
           ListAdapterforFriends list = new ListAdapterforFriends(getActivity(), userIds, tripIds);
           lv.setAdapter(list);
       }

    }

    @Override
    public void init(View view) {
        lv = (ListView) view.findViewById(R.id.listView_friendsGot);

        // The one id in this array is passed to setGothicFont together with the inflated view.
        int[] ids = new int[]{R.id.frnds_2};
        setGothicFont(view, ids);
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    static class ViewHolder {
        TextView tName, tCompany, tMobile;
        ImageView profPic;
        RatingBar rate;
    }

    /**
     * The row count is the length of userIds. getItem always returns null and getItemId always
     * returns 0.
     */
    public class ListAdapterforFriends extends BaseAdapter {
        Context context;
        String[] userIds, tripIds;

        public ListAdapterforFriends(Context con, String[] userIds, String[] tripIds) {
            context = con;
            this.userIds = userIds;
            this.tripIds = tripIds;
        }

        @Override
        public int getCount() {
            return userIds.length;

        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // New rows are inflated and their views cached in the tag, and recycled rows take the
            // cached holder back. holder is a shared field that is valid only within this call.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.lv_friend_detail, null);
                holder = new ViewHolder();

                holder.tName = (TextView) convertView.findViewById(R.id.lvName);
                holder.tCompany = (TextView) convertView.findViewById(R.id.lvCompany);
                holder.profPic = (ImageView) convertView.findViewById(R.id.lvDefaultImage);
                holder.tMobile = (TextView) convertView.findViewById(R.id.lvMobile);
                holder.rate = (RatingBar) convertView.findViewById(R.id.ratingBar);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            return convertView;
        }
    }
}
