package dk.elvotia.rest;

import com.google.gson.JsonElement;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The app's one server call: a JSON object with "type" posted to the base URL itself.
 */
public interface ApiInterface {
    @POST(".")
    Observable<JsonElement> normalapi(@Body JsonElement body);
}
