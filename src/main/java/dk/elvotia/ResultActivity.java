/*
 * Displays a fixed welcome string in the resultmessaging layout. ButterKnife.bind runs here, but
 * this class has no annotated fields, and the text view is looked up directly.
 */
package dk.elvotia;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import timber.log.Timber;

public class ResultActivity extends AppCompatActivity {


    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + getLocalClassName());
        setContentView(R.layout.resultmessaging);

        ButterKnife.bind(this);

        textView = findViewById(R.id.text);

        textView.setText("Welcome to the Result Activity");

    }
}
