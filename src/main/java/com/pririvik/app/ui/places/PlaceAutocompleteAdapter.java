package com.pririvik.app.ui.places;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLngBounds;
import com.pririvik.app.R;
import com.pririvik.app.util.DataLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions for an AutoCompleteTextView from Google's web place autocomplete API, fetched
 * through DataLoader on the filter's worker thread, like the other PlaceFinder requests. Each
 * row shows the prediction's description; the place id is for a details lookup.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<PlaceAutocompleteAdapter.PlaceAutocomplete> {

    private static final String AUTOCOMPLETE_URL = "https://maps.googleapis.com/maps/api/place/autocomplete/json";

    private final LatLngBounds bounds;
    private final String types;
    private List<PlaceAutocomplete> resultList = new ArrayList<>();

    /**
     * The web API needs no client, so googleApiClient is not used. bounds biases the results
     * towards that area. types is the API's "types" filter, e.g. "(cities)"; null means every
     * kind of place.
     */
    public PlaceAutocompleteAdapter(Context context, int resource, GoogleApiClient googleApiClient,
                                    LatLngBounds bounds, String types) {
        super(context, resource);
        this.bounds = bounds;
        this.types = types;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public PlaceAutocomplete getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // An empty field asks for nothing.
                if (constraint != null && constraint.length() > 0) {
                    List<PlaceAutocomplete> predictions = getPredictions(constraint);
                    results.values = predictions;
                    results.count = predictions.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty field or a failed lookup clears the suggestions.
                if (results.count > 0) {
                    resultList = (List<PlaceAutocomplete>) results.values;
                    notifyDataSetChanged();
                } else {
                    resultList = new ArrayList<>();
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The text put into the field when a suggestion is picked.
                return resultValue instanceof PlaceAutocomplete ? ((PlaceAutocomplete) resultValue).description
                        : super.convertResultToString(resultValue);
            }
        };
    }

    /**
     * Blocking, so it runs only on the filter's worker thread. A missing or failed response gives
     * an empty list.
     */
    private List<PlaceAutocomplete> getPredictions(CharSequence constraint) {
        List<PlaceAutocomplete> predictions = new ArrayList<>();
        String url;
        try {
            url = AUTOCOMPLETE_URL +
                    "?input=" + URLEncoder.encode(constraint.toString(), "UTF-8") +
                    "&key=" + getContext().getString(R.string.google_api_server_key);
        } catch (UnsupportedEncodingException e) {
            return predictions;
        }
        if (bounds != null) {
            url += "&locationbias=rectangle:" + bounds.southwest.latitude + "," + bounds.southwest.longitude +
                    "|" + bounds.northeast.latitude + "," + bounds.northeast.longitude;
        }
        if (types != null) {
            url += "&types=" + types;
        }

        JSONObject jsonObject = DataLoader.getJsonObject(url);
        JSONArray results = jsonObject == null ? null : jsonObject.optJSONArray("predictions");
        if (results != null) {
            for (int i = 0; i < results.length(); i++) {
                JSONObject prediction = results.optJSONObject(i);
                if (prediction != null) {
                    predictions.add(new PlaceAutocomplete(prediction.optString("place_id"),
                            prediction.optString("description")));
                }
            }
        }
        return predictions;
    }

    /**
     * One suggestion: the place id and the text shown for it.
     */
    public static class PlaceAutocomplete {

        public CharSequence placeId;
        public CharSequence description;

        PlaceAutocomplete(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        @Override
        public String toString() {
            return description.toString();
        }
    }
}
