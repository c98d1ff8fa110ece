// Stand-in for the Places autocomplete screen: type to filter the Danish towns of standin/towns.json, tap one to pick it.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

public class PlacePickerActivity extends Activity {
    private final List<JSONObject> towns = new ArrayList<>();
    private final List<JSONObject> shown = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("standin/towns.json")) {
            JSONArray a = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < a.length(); i++) towns.add(a.getJSONObject(i));
        } catch (Exception e) {
            throw new RuntimeException("standin/towns.json", e);
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        EditText query = new EditText(this);
        query.setSingleLine(true);
        query.setHint("Search");
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        root.addView(query, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject t = shown.get(position);
            setResult(RESULT_OK, new Intent()
                    .putExtra(Autocomplete.EXTRA_NAME, t.optString("name"))
                    .putExtra(Autocomplete.EXTRA_ADDRESS, t.optString("address"))
                    .putExtra(Autocomplete.EXTRA_LAT, t.optDouble("lat"))
                    .putExtra(Autocomplete.EXTRA_LNG, t.optDouble("lng")));
            finish();
        });
        filter("");
    }

    /**
     * Matches the trimmed, lower-cased text as a substring of a town's name or address from the
     * local list, where Places autocomplete asks Google's service for predictions; an empty query,
     * as in onCreate, lists every town.
     */
    private void filter(String text) {
        String q = text.trim().toLowerCase(Locale.ROOT);
        shown.clear();
        adapter.clear();
        for (JSONObject t : towns) {
            String name = t.optString("name"), address = t.optString("address");
            if (name.toLowerCase(Locale.ROOT).contains(q) || address.toLowerCase(Locale.ROOT).contains(q)) {
                shown.add(t);
                adapter.add(name + "\n" + address);
            }
        }
    }
}
