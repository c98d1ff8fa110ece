/*
 * Displays the profile of Global.currentdrive's profile owner and lets the viewer message or
 * report that user. onCreateView sends a get_profile request, then initviews finds the views. The
 * response comes through the main-thread scheduler after onCreateView returns, so apiResponse
 * fills views that already exist. When the owner is the signed-in user, message and report are
 * hidden and onResume marks badges from locally stored user data. The report dialog sends a
 * reportuser request through the same sendApiRequest, and apiResponse tells the two replies apart
 * by their "type" field. All requests go into one CompositeDisposable, which is cleared in
 * onDestroyView.
 */
package dk.elvotia.profile;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import dk.elvotia.ChatActivity;
import dk.elvotia.R;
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

public class ProfileViewFragment extends Fragment implements View.OnClickListener{
    CircleImageView profileimage;
    /**
     * Assigned in initviews; apiResponse and onResume write to them.
     */
    TextView emailverificationstatus,phoneverificationstatus,nemidverificationstatus,city,username,email,phoneno,membersince,shipments,drivesno,reportuser,message;
    RatingBar profilerate;
    @BindView(R.id.rootView)
    LinearLayout rootView;
    /**
     * Reassigned on each Verify call; apiResponse dismisses it after a successful report.
     */
    private AlertDialog dialog;


    private int page;
    private String title;
    /**
     * clear() disposes the held requests but, unlike dispose(), leaves the container usable for
     * later requests.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();


    /**
     * The page and title go into the arguments Bundle under "someInt" and "someTitle", which
     * onCreate reads back; arguments survive when the system recreates the fragment.
     */
    public static ProfileViewFragment newInstance(int page, String title) {
        ProfileViewFragment fragmentFirst = new ProfileViewFragment();
        Bundle args = new Bundle();
        args.putInt("someInt",page);
        args.putString("someTitle",title);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + "ProfileViewFragment");
        // getArguments() is null unless the fragment was built with newInstance, so this line
        // needs that.
        page = getArguments().getInt("someInt", 0);
        title = getArguments().getString("someTitle");

    }
    public  void initviews(View view){
        profileimage = view.findViewById(R.id.profileimage);
        emailverificationstatus = view.findViewById(R.id.emailverificationstatus);
        phoneverificationstatus = view.findViewById(R.id.phoneverificationstatus);
        nemidverificationstatus = view.findViewById(R.id.nemidverificationstatus);
        city = view.findViewById(R.id.city);
        username = view.findViewById(R.id.username);
        message = view.findViewById(R.id.message);
        message.setOnClickListener(this);
        reportuser = view.findViewById(R.id.reportuser);
        reportuser.setOnClickListener(this);
        email = view.findViewById(R.id.email);
        phoneno = view.findViewById(R.id.phoneno);
        membersince = view.findViewById(R.id.membersince);
        shipments = view.findViewById(R.id.shipments);
        drivesno = view.findViewById(R.id.drivesno);
        profilerate = view.findViewById(R.id.profilerate);

        // Equal ids mean viewers are looking at their own profile, so messaging and reporting
        // themselves are hidden. getProfileOwnerID must not be null.
        if (Global.currentdrive.getProfileOwnerID().contentEquals(Global.getCurrentUserData(getActivity(),"id",false))){
           message.setVisibility(View.GONE);
           reportuser.setVisibility(View.GONE);
        }
        /* Load images from server */
        Picasso.get().load(Global.SERVER_IMAGE_URL+"profile/"+Global.currentdrive.getProfileOwnerID()+".jpg")
                .error(getResources().getDrawable(R.drawable.profile))
                .error(getResources().getDrawable(R.drawable.profile)).into(profileimage);
        Timber.v(Global.SERVER_IMAGE_URL+"profile/"+Global.currentdrive.getProfileOwnerID()+".jpg");

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the profile layout.
        View rootView = inflater.inflate(R.layout.activity_profile, container, false);
        // Sets the rootView field; the local rootView here is the inflated view and shadows that
        // field.
        ButterKnife.bind(this,rootView);
        // request the profile of the current profile owner
        HashMap<String, String> params = new HashMap<>();
        // "type" is sent to the server and comes back in the reply, where apiResponse uses it to
        // pick the profile branch.
        params.put("type", "get_profile");
        params.put("userid", Global.currentdrive.getProfileOwnerID());
        params.put("action","");
        // The request goes out before initviews, but its result is posted to the main thread and
        // handled only after this method returns.
        sendApiRequest(params);
       initviews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        /**
         * check if user is verified and show bages; another user's badges come from their profile
         */
        if (!Global.currentdrive.getProfileOwnerID().contentEquals(Global.getCurrentUserData(getActivity(),"id",false))) return;
        // Neither this nor apiResponse ever resets a badge, so either source showing "1" marks it
        // verified.
        if (Global.getCurrentUserData(getActivity(),"email_verified",false).contentEquals("1")){
            emailverificationstatus.setText(getResources().getString(R.string.verified));
            emailverificationstatus.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
        }
        if (Global.getCurrentUserData(getActivity(),"phone_verified",false).contentEquals("1")){
            phoneverificationstatus.setText(getResources().getString(R.string.verified));
            phoneverificationstatus.setTextColor(getContext().getResources().getColor(R.color.colorAccent));

        }
        Timber.v("vv " + Global.getCurrentUserData(getActivity(),"nemid_verified",false));
        if (Global.getCurrentUserData(getActivity(),"nemid_verified",false).contentEquals("1")){
            nemidverificationstatus.setText(getResources().getString(R.string.verified));
            nemidverificationstatus.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels requests still in flight so their responses don't touch views that are gone.
        mCompositeDisposable.clear();
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.message:{
                JSONObject chatWith = new JSONObject();

                try {
                    // If the signed-in user owns the drive, the chat partner is the driver;
                    // otherwise it is the drive owner.
                    if (Global.currentdrive.getOwnerid().contentEquals(Global.getCurrentUserData(getContext(),"id",false))) {
                        chatWith.put("chatwithid", Global.currentdrive.getDriverid());
                        chatWith.put("chatwithusername", Global.currentdrive.getDriverusername());
                    } else {
                        chatWith.put("chatwithid", Global.currentdrive.getOwnerid());
                        chatWith.put("chatwithusername", Global.currentdrive.getDriveownerusername());
                    }
                    // ChatActivity gets the partner under the keys chatwithid and
                    // chatwithusername.
                    Global.goToClassWithData(getContext(), ChatActivity.class, chatWith);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.reportuser:{
                Verify();
                break;
            }
        }
    }
    public void Verify() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.reportuser, null);
        alertDialogBuilder.setView(dialogView);
        dialog = alertDialogBuilder.create();

        // Applied before show(), which is when the window is set up.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        EditText reportreason = dialogView.findViewById(R.id.reportreason);
        ImageView close = dialogView.findViewById(R.id.close);
        TextView report = dialogView.findViewById(R.id.report);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        report.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                    // An empty reason shows an error and sends nothing; a reason of only spaces
                    // passes this check.
                    if (reportreason.getText().toString().contentEquals("")){
                        reportreason.setError(getResources().getString(R.string.notempty));
                    }else {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("type", "reportuser");
                        // The profile owner is the reported user and the signed-in user is the
                        // reporter.
                        params.put("reporteduser",Global.currentdrive.getProfileOwnerID());
                        params.put("reason", reportreason.getText().toString());
                        params.put("reporter", Global.getCurrentUserData(getContext(),"id",false));
                        sendApiRequest(params);

                    }

            }
        });
        dialog.show();
    }

    /**
     * perform api request to load the profile or report the user
     * @param map request parameters
     */
    void sendApiRequest(Map map){
        // Gson turns the map into the JSON body. The call runs on the io scheduler and results
        // come back on the main thread. The loader appears at subscription and stops on
        // completion, and errors go to parseCommError with rootView.
        Disposable disposable = ApiClient.getApi().normalapi(new Gson().toJsonTree(map))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> Global.loader( getActivity(),getString(R.string.loading)))
                .doOnComplete(Global::stoploader)
                .subscribe( this::apiResponse
                        , e-> Global.parseCommError(getActivity(), e,rootView));

        // Held so onDestroyView can cancel it.
        mCompositeDisposable.add(disposable);
    }
    private void apiResponse(JsonElement response){
        try {
            JSONObject jsonObject = new JSONObject(response.toString());
            // A "reportuser" reply is handled as a report result; any other type is treated as a
            // profile.
            if (jsonObject.getString("type").contentEquals("reportuser")){
                if (jsonObject.getString("msg").contentEquals("success")){
                    Toast.makeText(getActivity(), getResources().getString(R.string.reported), Toast.LENGTH_LONG).show();
                    // The dialog closes only on success; on failure it stays open so the user can
                    // try again.
                    dialog.dismiss();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.tryagain), Toast.LENGTH_LONG).show();

                } }
            else{
                // The profile under "response" is read as text and parsed again into an object.
                JSONObject profile =new JSONObject(jsonObject.getString("response"));
                // Html.fromHtml renders markup and entities in the town and name values.
                city.setText(Html.fromHtml(profile.getString("town")));
                username.setText(Html.fromHtml(profile.getString("whole_name")));
                email.setText(profile.getString("email"));
                username.setText(Html.fromHtml(profile.getString("whole_name")));
                phoneno.setText(profile.getString("phone"));
                membersince.setText(profile.getString("created_time"));
                shipments.setText(profile.getString("shipments"));
                drivesno.setText(profile.getString("drives"));
                // An empty rating falls back to "0" so parseFloat doesn't throw; "4.5" shows four
                // and a half stars.
                String ratings = "0";
                if (!profile.getString("ratings").contentEquals("")){
                    ratings = profile.getString("ratings");
                }
                profilerate.setRating(Float.parseFloat(ratings));
                if (profile.getString("email_verified").contentEquals("1")){
                    emailverificationstatus.setText(getResources().getString(R.string.verified));
                    emailverificationstatus.setTextColor(getContext().getResources().getColor(R.color.colorAccent));

                }
                if (profile.getString("phone_verified").contentEquals("1")){
                    phoneverificationstatus.setText(getResources().getString(R.string.verified));
                    phoneverificationstatus.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
                }
                if (profile.getString("nemid_verified").contentEquals("1")){
                    nemidverificationstatus.setText(getResources().getString(R.string.verified));
                    nemidverificationstatus.setTextColor(getContext().getResources().getColor(R.color.colorAccent));

                }


            }




        }catch (Exception E){
            Timber.e(E.toString());

        }
    }
}
