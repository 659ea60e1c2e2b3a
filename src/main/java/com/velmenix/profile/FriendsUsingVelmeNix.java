package com.velmenix.profile;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.velmenix.CommonFragment;
import com.velmenix.ProfileActivity;
import com.velmenix.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// Lists the user's Facebook friends who use the app: Facebook's /me/friends answers, in "data", the friends
// that use the app (each with its "name").
public class FriendsUsingVelmeNix extends CommonFragment {
    TextView heading;
    ListView lvFriends;
    /**
     * Reused across responses and cleared before each fill.
     */
    ArrayList<String> names = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_fb_friends_using, null);
    }

    @Override
    public void init(View view) {
        // init binds the views before sending the request, because the callback writes to heading
        // and lvFriends.
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        heading = (TextView) view.findViewById(R.id.tFbFriendsHeading);
        lvFriends = (ListView) view.findViewById(R.id.lvFbFriends);
        heading.setTypeface(containerFont);
        // A single asynchronous Graph request with the current access token; the response is
        // handled only in the callback.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends", null, HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // The answer can arrive after the fragment has left its activity. Without
                        // this check, getActivity() would be null for the adapter.
                        if (isAdded())
                            showFriends(response.getJSONObject());
                    }
                }).executeAsync();
    }

    private void showFriends(JSONObject answer) {
        // A null JSON object shows the failure text and a sign-in prompt and leaves the list as it
        // was.
        if (answer == null) {
            heading.setText("Can't get your Facebook friends");
            snackBarOnly("Please sign in with Facebook again");
            return;
        }
        names.clear();
        // The opt methods never throw: a missing "data" gives zero names, an entry that is not an
        // object is skipped, and a friend without a name adds "".
        JSONArray friends = answer.optJSONArray("data");
        if (friends != null)
            for (int i = 0; i < friends.length(); i++) {
                JSONObject friend = friends.optJSONObject(i);
                if (friend != null)
                    names.add(friend.optString("name"));
            }
        // Three friends give "3 of your Facebook friends use VelmeNix"; none gives the "yet" text.
        heading.setText(names.isEmpty() ? "None of your Facebook friends use VelmeNix yet"
                : names.size() + " of your Facebook friends use VelmeNix");
        lvFriends.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stores the full class name, overwriting whatever screen set it before.
        ProfileActivity.nameProfilefrag = getClass().getName();
    }

    /**
     * Clicks and item taps do nothing on this screen.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
