/*
 * Shows a success screen after a delivery has been ordered. It reuses the after-sign-up layout,
 * replaces the headline and hides both long texts. The incoming "activity_data" extra is only
 * logged, never displayed. Tapping the goto text opens DefaultActivity and closes this screen,
 * while the toolbar's up arrow only closes it.
 */
package dk.elvotia;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import dk.elvotia.helper.Global;

import timber.log.Timber;

/**
 * Confirms an ordered delivery. The "activity_data" extra holds the server's reply; the screen
 * uses ThankYouActivity's layout.
 */
public class ConfirmationActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + getLocalClassName() + " " + getIntent().getStringExtra("activity_data"));
        setContentView(R.layout.activity_after_signup);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.create_user_contratz);
        setSupportActionBar(toolbar);
        // getSupportActionBar() is non-null here only because setSupportActionBar ran on the line
        // before; the up arrow it enables reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView thanks_wecometxt = findViewById(R.id.thanks_wecometxt);
        TextView thanks_goto = findViewById(R.id.thanks_goto);
        thanks_wecometxt.setText(getResources().getString(R.string.successposteddrive));
        // INVISIBLE keeps the space of the two long texts, so the rest of the layout does not
        // shift up.
        findViewById(R.id.thanks_wecomelongtxt).setVisibility(View.INVISIBLE);
        findViewById(R.id.thanks_wecomelongtxt2).setVisibility(View.INVISIBLE);
        thanks_wecometxt.setTypeface(Global.customFont(this, "open_bold"));
        thanks_goto.setTypeface(Global.customFont(this, "open_bold"));
        thanks_goto.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Global.goToClass(this, DefaultActivity.class);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
