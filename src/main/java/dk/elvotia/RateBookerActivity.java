/*
 * Lets the signed-in user rate the other party of the drive held in Global.currentdrive with a
 * star count and a required comment, then posts the rating to the server. onCreate binds rootView,
 * init sets up the toolbar with an up arrow, and initviews looks up the views, wires the rate
 * button and calls viewsettings to show whose name and photo are being rated. onClick checks the
 * comment and builds a "rateuser" request, which sendApiRequest sends on an IO thread; the reply
 * reaches apiResponse on the main thread. A "success" reply shows a toast and closes the screen,
 * and onDestroy clears any request still running. Global.currentdrive must be non-null before this
 * screen starts, because viewsettings dereferences it right away.
 */
package dk.elvotia;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import dk.elvotia.helper.Global;
import dk.elvotia.rest.ApiClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class RateBookerActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {
    TextView rate_user_title;
    RatingBar ratebar;
    EditText rate_comment;
    TextView ratebtn;
    CircleImageView userprofileimg;
    /**
     * Holds each request subscription so onDestroy can drop them all at once, and clear() leaves
     * the container usable for later adds.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    /**
     * Filled by ButterKnife.bind and passed to Global.parseCommError as the view it shows request
     * errors against.
     */
    @BindView(R.id.rootView)
    LinearLayout rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.v("current Page " + getLocalClassName());
        setContentView(R.layout.activity_rate_booker);
        // Must run after setContentView, because binding looks up rootView in the inflated layout
        // and throws if it is not found.
        ButterKnife.bind(this);


        init();
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // getSupportActionBar is only non-null here because setSupportActionBar ran just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initviews();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow closes this screen, but the call still falls through to super,
        // whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initviews() {

        rate_user_title = findViewById(R.id.rate_user_title);
        ratebar = findViewById(R.id.ratebar);
        userprofileimg = findViewById(R.id.userprofileimg);
        rate_comment = findViewById(R.id.rate_comment);
        ratebtn = findViewById(R.id.ratebtn);

        ratebtn.setOnClickListener(this);
        viewsettings();
    }

    private void viewsettings() {
        rate_user_title.setTypeface(Global.customFont(this, "open_bold"));

        // The drive owner rates the driver, everyone else rates the owner
        if (Global.currentdrive.getOwnerid().contentEquals(Global.getCurrentUserData(this, "id", false))) {
            // When the current user owns the drive, the driver's name and photo are shown.
            rate_user_title.setText(this.getResources().getString(R.string.drivertxt) + " : " + Global.currentdrive.getDriverusername());
            // The photo URL is built from the user id, so id 42 loads SERVER_IMAGE_URL +
            // "profile/42.jpg"; if loading fails, the bundled profile drawable is shown instead.
            Picasso.get().load(Global.SERVER_IMAGE_URL + "profile/" + Global.currentdrive.getDriverid() + ".jpg")
                    .error(this.getResources().getDrawable(R.drawable.profile))
                    .into(userprofileimg);
        } else {

            // Any user other than the owner sees the owner's name and photo instead.
            rate_user_title.setText(this.getResources().getString(R.string.ownertxt) + " : " + Global.currentdrive.getDriveownerusername());
            Picasso.get().load(Global.SERVER_IMAGE_URL + "profile/" + Global.currentdrive.getOwnerid() + ".jpg")
                    .error(this.getResources().getDrawable(R.drawable.profile))
                    .into(userprofileimg);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ratebtn) {
            // An empty comment stops the request and shows an inline error. The text is not
            // trimmed, so a comment of only spaces still gets through.
            if (rate_comment.getText().toString().contentEquals("")) {
                rate_comment.setError("Enter comment");
            } else {
                // count is the RatingBar's float value, and both driver_id and drive_owner are
                // sent whichever side is rating, together with commenter_id.
                Map mapdata = new HashMap<>();
                mapdata.put("type", "rateuser");
                mapdata.put("count", ratebar.getRating());
                mapdata.put("position", Global.currentdrive.getPositionClicked());
                mapdata.put("drive_id", Global.currentdrive.getDriveid());
                mapdata.put("commenter_id", Global.getCurrentUserData(this, "id", false));
                mapdata.put("comment", rate_comment.getText().toString());
                mapdata.put("driver_id", Global.currentdrive.getDriverid());
                mapdata.put("drive_owner", Global.currentdrive.getOwnerid());
                sendApiRequest(mapdata);
            }

        }

    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Global.MenusView(item.getItemId(), this);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Gson turns the map into a JSON tree for the call. Work runs on the IO scheduler and results
     * come back on the main thread. The loader appears at subscription and is stopped on
     * completion, and errors go to Global.parseCommError with rootView.
     */
    void sendApiRequest(Map mapdata) {
        Disposable apiobservable = ApiClient.getApi().normalapi(new Gson().toJsonTree(mapdata))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> Global.loader(RateBookerActivity.this, getString(R.string.loading)))
                .doOnComplete(Global::stoploader)
                .subscribe(this::apiResponse, e -> {
                    Global.parseCommError(RateBookerActivity.this, e, rootView);
                });
        mCompositeDisposable.add(apiobservable);

    }

    @Override
    protected void onDestroy() {
        // Cleared before super so no late reply calls apiResponse or touches views of a destroyed
        // activity.
        mCompositeDisposable.clear();
        super.onDestroy();
    }

    /**
     * The reply must carry a "msg" key; a missing key throws JSONException, which is caught and
     * only logged.
     */
    private void apiResponse(JsonElement response) {
        try {
            JSONObject reply = new JSONObject(response.toString());

            // Any msg other than "success" does nothing: there is no toast and the screen stays
            // open.
            if (reply.getString("msg").contentEquals("success")) {
                // Repeats the owner test from viewsettings, so the toast names the same person
                // whose name was shown.
                if (Global.getCurrentUserData(this, "id", false).equals(Global.currentdrive.getOwnerid())) {

                    Toast.makeText(this, Global.currentdrive.getDriverusername() + " " + getString(R.string.rated_msg), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, Global.currentdrive.getDriveownerusername() + " " + getString(R.string.rated_msg), Toast.LENGTH_SHORT).show();
                }
                // Only a successful rating closes the screen.
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Timber.e(e.getMessage());
        }
    }

}
