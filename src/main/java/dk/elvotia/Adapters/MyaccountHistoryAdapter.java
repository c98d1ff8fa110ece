/*
 * Declares an activity with no members, adding nothing to AppCompatActivity.
 */
package dk.elvotia.Adapters;

import androidx.appcompat.app.AppCompatActivity;

public class MyaccountHistoryAdapter extends AppCompatActivity {
}
