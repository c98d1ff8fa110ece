/*
 * Shows the ratings and comments received by the profile owner stored in Global.currentdrive.
 * onCreateView wires a RecyclerView to a list the fragment owns and starts the get_profile
 * request. The reply arrives on the main thread, refills that list and refreshes the adapter, and
 * destroying the view drops a pending request.
 */
package dk.elvotia.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import dk.elvotia.Adapters.CommentsAdater;
import dk.elvotia.R;
import dk.elvotia.classes.Comments;
import dk.elvotia.helper.Global;
import dk.elvotia.rest.ApiClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Lists the ratings and comments that Global.currentdrive's profile owner has received, from the
 * "comments" of a get_profile reply (action "ratings").
 */
public class RatingsFragment extends Fragment {
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    private final ArrayList<Comments> comments = new ArrayList<>();
    private CommentsAdater adapter;

    /**
     * page and title are stored as arguments under "someInt" and "someTitle".
     */
    public static RatingsFragment newInstance(int page, String title) {
        RatingsFragment fragment = new RatingsFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ratings, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter wraps the same list that apiResponse refills, so notifyDataSetChanged is
        // enough to show new rows.
        adapter = new CommentsAdater(comments, getContext());
        recyclerView.setAdapter(adapter);

        HashMap<String, String> params = new HashMap<>();
        params.put("type", "get_profile");
        params.put("userid", Global.currentdrive.getProfileOwnerID());
        params.put("action", "ratings");
        // Errors show the retry message as a Snackbar on this fragment's root view.
        mCompositeDisposable.add(ApiClient.getApi().normalapi(new Gson().toJsonTree(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::apiResponse, e -> Global.parseCommError(getActivity(), e, rootView)));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // clear, unlike dispose, leaves the container usable, so a recreated view can add its new
        // request; a reply that arrives after the view is gone is dropped.
        mCompositeDisposable.clear();
        super.onDestroyView();
    }

    private void apiResponse(JsonElement response) {
        try {
            // "response" may be an object or JSON text; turning it into text and parsing it again
            // accepts both.
            JSONObject object = new JSONObject(new JSONObject(response.toString()).get("response").toString());
            JSONArray rows = object.optJSONArray("comments");
            comments.clear();
            // A missing "comments" array leaves the list empty after clear.
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                // A row without a ratings value gets "0".
                String ratings = row.optString("ratings");
                Comments comment = new Comments(row.optString("commenttxt"), row.optString("from"),
                        ratings.isEmpty() ? "0" : ratings);
                comment.setDrivedata(row.optString("drivedata"));
                comments.add(comment);
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            // A row that fails to parse ends the loop, keeping the earlier rows while the adapter
            // is not notified.
            Timber.e(e.toString());
        }
    }
}
