/*
 * Fetches place-name suggestions for typed text from the Google Places autocomplete web service
 * and feeds them to an Android autocomplete widget. autocomplete builds the request URL, reads the
 * whole JSON reply over a blocking HttpURLConnection, and keeps the main_text of each prediction.
 * The nested adapter's Filter calls autocomplete on the filter's worker thread, then publishes the
 * list into the adapter's own resultList. getCount and getItem read that list, not the
 * ArrayAdapter's built-in storage.
 */
package dk.elvotia.map;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import dk.elvotia.classes.CodingMsg;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Maps {

    /**
     * Returns null when the URL is malformed, the connection or read fails, or the reply has no
     * readable "predictions" array. If a later prediction fails to parse, it returns the entries
     * gathered so far. Zero predictions give an empty list.
     */
    public static ArrayList<String> autocomplete(String input) {
        ArrayList<String> resultList = null;

        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            // URLEncoder uses form encoding, so "Main St" becomes "&input=Main+St".
            String inputstr = "&input=" + URLEncoder.encode(input, "utf8");

            // The system property elvotia.places, when set, replaces PLACES_API_BASE. With the
            // default the URL is
            // .../place/autocomplete/json?key=...&components=country:ke&input=..., which limits
            // results to the country code given in components.
            URL url = new URL(System.getProperty("elvotia.places", PLACES_API_BASE) + TYPE_AUTOCOMPLETE + OUT_JSON
                    + "?key=" + API_KEY + "&components=country:ke" + inputstr);
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            // Only the count returned by read is appended, so the stale tail of buff after a short
            // read is never copied; -1 marks end of stream.
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            CodingMsg.l("Error processing Places API URL " + e.getMessage());
            return null;
        } catch (IOException e) {
            CodingMsg.l("Error connecting to Places API " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {

            CodingMsg.l("" + jsonResults);
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

            // Extract the main text of each prediction
            resultList = new ArrayList<String>(predsJsonArray.length());
            for (int i = 0; i < predsJsonArray.length(); i++) {


                JSONObject prediction = predsJsonArray.getJSONObject(i);

                // getString yields the nested object as JSON text, which is parsed again here; a
                // prediction without structured_formatting or main_text throws and ends the loop.
                JSONObject structured_formatting = new JSONObject(prediction.getString("structured_formatting"));
                resultList.add(structured_formatting.getString("main_text"));
            }
        } catch (JSONException e) {
            CodingMsg.l("Cannot process JSON results " + e.getMessage());
        }

        return resultList;
    }

    // google api key
    private static final String API_KEY = "YOUR_API_KEY";
    private static final String PLACES_API_BASE = "https://maps.googleapis.com/maps/api/place";
    private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
    private static final String OUT_JSON = "/json";

    public static class GooglePlacesAutocompleteAdapter extends ArrayAdapter<String> implements Filterable {
        /**
         * Null until the first filter pass publishes; each pass replaces the whole list.
         */
        private ArrayList<String> resultList;

        public GooglePlacesAutocompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            return resultList == null ? 0 : resultList.size();
        }

        @Override
        public String getItem(int index) {
            // index must be below getCount(), which is 0 while resultList is null.
            return resultList.get(index);
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // A null constraint leaves FilterResults empty: values null, count 0.
                    if (constraint != null) {

                        // Filter runs this on a worker thread, which is why the blocking network
                        // call can happen here.
                        // The list is handed over in publishResults, on the main thread.
                        ArrayList<String> found = autocomplete(constraint.toString());
                        // Assign the data to the FilterResults
                        if (found != null) {
                            // When autocomplete returns null, values stays null and count stays 0.
                            filterResults.values = found;
                            filterResults.count = found.size();
                        }
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // For a non-null constraint the list is replaced even by a null result, which
                    // makes getCount 0. A null constraint keeps the old list.
                    if (constraint != null) resultList = (ArrayList<String>) results.values;
                    // Any non-empty result refreshes the list; an empty or missing result
                    // invalidates it.
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
    }
}
