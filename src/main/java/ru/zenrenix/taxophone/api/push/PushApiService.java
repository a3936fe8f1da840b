/*
 * Retrofit declarations for registering a device by POSTing a JSON body and for removing it by a
 * token placed in the URL path.
 */
package ru.zenrenix.taxophone.api.push;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.Path;

interface PushApiService {

  @POST("device_info")
  Call<JsonObject> registerDevice(@Body JsonObject data);

  @DELETE("device_info/{device_id}")
  Call<JsonObject> unregisterDevice(@Path("device_id") String deviceToken);
}
