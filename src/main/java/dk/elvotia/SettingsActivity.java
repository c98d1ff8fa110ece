/*
 * Settings screen where the signed-in user can change their profile photo, switch the app language
 * between English and Danish, open their stored account information or delete their account.
 * onCreate binds views, then init builds the toolbar, navigation drawer and drawer header, and
 * hands off to initviews and viewsettings for the main content. Each action that needs the server
 * builds a small map with a "type" key and passes it to sendApiRequest, which posts it off the
 * main thread and routes the reply to apiResponse. Pending requests are held in a
 * CompositeDisposable that onDestroy clears, and apiResponse acts only on a "deleteaccount" reply.
 */
package dk.elvotia;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.login.LoginManager;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import dk.elvotia.Auth.LoginActivity;
import dk.elvotia.helper.Global;
import dk.elvotia.profile.ProfileViewActivity;
import dk.elvotia.rest.ApiClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Serves as its own click, drawer-item and spinner-selection listener, so onClick,
 * onNavigationItemSelected and onItemSelected each dispatch on the view or item that fired.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, AdapterView.OnItemSelectedListener {
    Button search_text,settings_myinformation_txt;
    TextView username;
    Bitmap bitmap;
    ImageView settingsimg;
    Button changelanguage;
    /**
     * Drawer header photo, kept as a field so that a freshly cropped image can be shown here as
     * well as in settingsimg.
     */
    ImageView person_photo;

    /**
     * Collects every request subscription made by sendApiRequest so that onDestroy can dispose
     * them together.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /**
     * Filled by SettingsActivity_ViewBinding and used as the anchor view when request errors are
     * reported.
     */
    @BindView(R.id.rootView)
    LinearLayout rootView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page "+getLocalClassName());
        setContentView(R.layout.activity_settings);
        // Must follow setContentView, because the binding searches the window's decor view for
        // rootView and btnMyProfile.
        ButterKnife.bind(this);
        init();
    }

    @OnClick(R.id.btnMyProfile)
    public void gotoProfile() {
        // Sets the shared current drive's profile owner to the signed-in user before navigating,
        // so ProfileViewActivity opens on the user's own profile; no extras are passed.
        Global.currentdrive.setProfileOwnerID(Global.getCurrentUserData(this,"id",false));
      Global.goToActivity(this, ProfileViewActivity.class, new HashMap<String, String>());
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle links the toolbar's drawer icon to the drawer, and syncState makes the icon
        // match the drawer's current open or closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);

        View headerview = navigationView.getHeaderView(0); //one header layout contains textview and imageview

        TextView drawer_username = headerview.findViewById(R.id.drawer_username);

        ImageView setting_img = headerview.findViewById(R.id.settings_icon);
        // Tapping the settings icon in the drawer header opens this screen again through
        // Global.goToClass.
        setting_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Global.goToClass(SettingsActivity.this, SettingsActivity.class);

            }
        });

        // The stored whole name goes through Html.fromHtml, so entities or markup in the name
        // render as formatted text rather than raw characters.
        drawer_username.setText(Html.fromHtml(Global.getCurrentUserData(this, "whole_name", false)));
        person_photo = headerview.findViewById(R.id.person_photo);
        // A given user id always yields the same URL, so NO_CACHE keeps Picasso from reading or
        // storing this image in memory and a newly uploaded photo is fetched again; if loading
        // fails, the bundled profile drawable is shown.
        Picasso.get().load(Global.SERVER_IMAGE_URL+"profile/"+
                Global.getCurrentUserData(this,"id",false)+".jpg")
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .error(getResources().getDrawable(R.drawable.profile))
                .into(person_photo);
        Menu m = navigationView.getMenu();

        Global.CheckMenus(m, this);
        for (int i=0;i<m.size();i++) {
            MenuItem mi = m.getItem(i);

            //for applying a font to subMenu ...
            SubMenu subMenu = mi.getSubMenu();
            // Only submenu items get the bold font, and top-level items keep their style; each
            // span runs over the whole title, from 0 to its length.
            if (subMenu!=null && subMenu.size() >0 ) {
                for (int j=0; j <subMenu.size();j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    SpannableString spannableString = new SpannableString(subMenuItem.getTitle());
                    spannableString.setSpan(Global.fontSpan(Global.customFont(getBaseContext(), "open_bold")), 0 , spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subMenuItem.setTitle(spannableString);
                }
            }
        }
        navigationView.setNavigationItemSelectedListener(this);
        initviews();

    }

    /**
     * Finds the main-content buttons and registers this activity as their click listener, loads
     * the user's photo into settingsimg under the same cache rule as the drawer header, then fills
     * in the name.
     */
    private void initviews() {

        username=findViewById(R.id.username);
        search_text=findViewById(R.id.search_text);
        search_text.setOnClickListener(this);

        changelanguage=findViewById(R.id.changelanguage);
        changelanguage.setOnClickListener(this);

        deleteaccount=findViewById(R.id.deleteaccount);
        deleteaccount.setOnClickListener(this);

        settings_myinformation_txt=findViewById(R.id.settings_myinformation_txt);
        settings_myinformation_txt.setOnClickListener(this);

        settingsimg=findViewById(R.id.settingsimg);
        Picasso.get().load(Global.SERVER_IMAGE_URL+"profile/"+
                Global.getCurrentUserData(this,"id",false)+".jpg")
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .error(getResources().getDrawable(R.drawable.profile))
                .into(settingsimg);
        viewsettings();

    }
    private void viewsettings() {
        username.setTypeface(Global.customFont(this,"open_regular"));
        username.setText(Html.fromHtml(Global.getCurrentUserData(this,"whole_name",false)));

    }

    @Override
    public void onClick(View v) {

        // Each known id is tested in turn, and the ids are distinct, so at most one branch runs
        // for a click.
        int id=v.getId();


        if (id == R.id.changelanguage) ChangeLanguage();

        if (id == R.id.search_text) {

            // Opens the crop screen with a square crop (600:600 is 1:1) and a 600 by 600 output
            // size; the result returns in onActivityResult under CropImage's request code.
            CropImage.activity()

                    .setGuidelines(CropImageView.Guidelines.ON)

                    .setRequestedSize(600,600)

                    .setAspectRatio(600, 600)

                    .setMultiTouchEnabled(true)

                    .start(this);

        }

        if (id == R.id.settings_myinformation_txt){
            try {
                // The stored user data is a JSON array string, and wrapping it as {"data": [...]}
                // hands AcountInformationActivity a single object; if the stored string is
                // malformed, the stack trace is printed and no screen opens.
                JSONArray jsonArray = new JSONArray(Global.getFromPreferences(this,"userdata","currentuserdata"));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("data",jsonArray);
                Global.goToClassWithData(this,AcountInformationActivity.class,jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        if (id== R.id.deleteaccount)deleteAlert("You want to Delete Account?","Once you click ok, all account data will deleted permanently and can't be recovered again",SettingsActivity.this);
    }
    private Button deleteaccount;
    /**
     * Shows a cancelable confirmation with only an Ok button, so closing it with back or an
     * outside touch sends nothing.
     */
    public void deleteAlert(String title,String message,final Context context){

        AlertDialog.Builder alertdialog = new AlertDialog.Builder(
                context);

        // Setting Dialog Title
        alertdialog.setTitle(title);

        // Setting Dialog Message
        alertdialog.setMessage(message);

        alertdialog.setCancelable(true);

        // Setting Positive "Ok" Button
        alertdialog.setPositiveButton("Ok",
                (dialog, which) -> {

                    // The Ok path only sends the deleteaccount request; local data is cleared
                    // later in apiResponse, once a reply of the same type arrives.
                    HashMap<String, String> maps=new HashMap<>();
                    maps.put("type","deleteaccount");
                    maps.put("id",Global.getCurrentUserData(this,"id",false));
                    sendApiRequest(maps);
                    dialog.cancel();
                });

        // Showing Alert Message
        alertdialog.create().show();
    }

    //dialog layout for change language
    public void ChangeLanguage() {
        // Builds a dialog around a spinner that lists a resource prompt, then "English" and
        // "Danish"; the choice reaches this activity through onItemSelected.
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        LayoutInflater layoutInflater = getLayoutInflater();
        View customView = layoutInflater.inflate(R.layout.changelanguage, null);
        builder.setView(customView);
        final AlertDialog dialog = builder.create();
        Spinner spinner = customView.findViewById(R.id.changespinner);
        spinner.setOnItemSelectedListener(this);
        ArrayList<String> languagelist = new ArrayList<>();
        // The first entry is the localized prompt, so the spinner shows it as its initial
        // selection before a language is chosen.
        languagelist.add(getResources().getString(R.string.changelanguage));

        languagelist.add("English");
        languagelist.add("Danish");


        ArrayAdapter<String> adpt = new ArrayAdapter<>(SettingsActivity.this, android.R.layout.simple_spinner_dropdown_item, languagelist);
        adpt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adpt);
        dialog.show();

    }

    //change the language
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        // Receives spinner selections, including the one Android reports for the initial position
        // once the spinner is laid out.
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        Object item = adapterView.getSelectedItem();
        if (item == "Danish") {
            // Runs in a fixed order: save "da" under "language" in the "currentuserdata"
            // preferences, set the running configuration's locale, tell the server with type
            // "language" and the user id, then open DefaultActivity, whose views inflate under the
            // new locale.
            Global.saveToPreference(this,"language","da","currentuserdata");
            conf.locale = new Locale("da");
            conf.setLocale(conf.locale);
            res.updateConfiguration(conf, dm);
            HashMap<String,String> params = new HashMap<>();
            params.put("type","language");
            params.put("language","da");
            params.put("userid",Global.getCurrentUserData(this,"id",false));
            sendApiRequest(params);
            Global.goToClass(this,DefaultActivity.class);
        } else if (adapterView.getSelectedItem()=="English") {
            // Repeats the Danish steps with the code "en".
            Global.saveToPreference(this,"language","en","currentuserdata");
            conf.locale = new Locale("en");
            conf.setLocale(conf.locale);
            res.updateConfiguration(conf, dm);
            HashMap<String,String> params = new HashMap<>();
            params.put("type","language");
            params.put("language","en");
            params.put("userid",Global.getCurrentUserData(this,"id",false));
            sendApiRequest(params);
            Global.goToClass(this,DefaultActivity.class);

        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
    private String userChoosenTask;
    private final static int REQUEST_CAMERA = 0;
    private final static int SELECT_FILE = 1;
    private final static int SELECT_PICTURE = 400;
    //for image
    private CropImageView imgProfile;
    /**
     * Handles only CropImage's request code; a cancelled crop matches neither result branch and
     * leaves both images as they were.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                try {
                    // Reads the cropped file back from its content Uri, shows it in both the
                    // settings image and the drawer header, then uploads it; if the read fails,
                    // the stack trace is printed and nothing is shown or sent.
                    bitmap = android.provider.MediaStore.Images.Media.getBitmap(this.getContentResolver(), result.getUri());
                    settingsimg.setImageBitmap(bitmap);
                    person_photo.setImageBitmap(bitmap);
                    updatePicture(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // The toast appends the crop library's error so the user sees why the image was
                // rejected.
                Toast.makeText(this, "Select profile image again " + result.getError(), Toast.LENGTH_LONG).show();
            }

        }
    }
    private String imgStr;
    /**
     * Converts the bitmap to a string through Global and sends it with type "updateprofile" and
     * the user id; imgStr keeps the most recent converted value.
     */
    public void updatePicture(Bitmap bitmap) {
        imgStr = Global.changeBitMapTostring(bitmap);
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "updateprofile");
        params.put("userimage", imgStr);
        params.put("user_id",Global.getCurrentUserData(this,"id",false));
        sendApiRequest(params);
    }
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {


        // Global.MenusView decides what each drawer item does; the drawer then closes, and
        // returning true marks the item as handled.
        Global.MenusView(menuItem.getItemId(), this);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;

    }

    @Override
    protected void onDestroy() {
        // Disposes outstanding requests before the activity goes away, so no reply reaches
        // apiResponse on a destroyed screen.
        mCompositeDisposable.clear();
        super.onDestroy();
    }

    /**
     * Gson turns the map into a JSON tree for normalapi; for example, {type=language, language=en,
     * userid=...} posts an object with those three keys. The call runs on the io scheduler and its
     * reply is observed on the main thread, where views may be touched. The loader shows on
     * subscribe and stops on completion, and errors go to Global.parseCommError against rootView.
     */
    void sendApiRequest(Map map) {
        Disposable disposable = ApiClient.getApi().normalapi(new Gson().toJsonTree(map))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> Global.loader(this, getString(R.string.loading)))
                .doOnComplete(Global::stoploader)
                .subscribe(jsonElement ->  apiResponse(jsonElement), throwable -> Global.parseCommError(this, throwable,rootView));
        mCompositeDisposable.add(disposable);


    }

    /**
     * Parses the reply and reads its "type"; only "deleteaccount" triggers work here, while
     * replies to language and photo updates are just logged. A reply that lacks "type" or is not
     * valid JSON only logs the exception.
     */
    private void apiResponse(JsonElement jsonElement) {
        try {
            Timber.v(jsonElement.toString());
            JSONObject jsonObject =new JSONObject(jsonElement.toString());
            String type = jsonObject.getString("type");
            if (type.contentEquals("deleteaccount"))  {
                // Logs out of Facebook, deletes the "userdata" entry from the "currentuserdata"
                // preferences, opens LoginActivity and finishes this screen so back does not
                // return here.
                LoginManager.getInstance().logOut();
                // commit writes synchronously, so the entry is removed before LoginActivity is
                // started.
                getSharedPreferences("currentuserdata", Context.MODE_PRIVATE).edit().remove("userdata").commit();
                Global.goToClass(this, LoginActivity.class);
                finish();
            }
        }catch (Exception e) {
            Timber.e(e.toString());

        }
    }
}
