/*
 * Declares the tracking server's requests for Retrofit, and create builds the client that runs
 * them. Each method becomes a form-encoded POST to "service" under the base URL, with its
 * parameters sent as fields by name. Gson turns the JSON answer into either ApiResponse, whose
 * data is typed, or ApiResult, whose rows stay JsonObjects. Observable methods send their request
 * when subscribed, while Call methods send it on execute or enqueue.
 */
package app.resources.api

import android.os.Handler
import android.os.Looper
import com.google.gson.GsonBuilder
import com.taltator.flitrack.vts.models.GeofenceDataBean
import com.taltator.flitrack.vts.models.TooltipItem
import io.reactivex.Observable
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The tracking server's web service: every request is a form post to "service" whose first field,
 * "action", names what is asked for.
 */
interface ApiService {

    /**
     * Boolean parameters such as isLive go into the form as the text true or false.
     */
    @FormUrlEncoded
    @POST("service")
    fun getTooltipData(
        @Field("action") action: String, @Field("userId") userId: String,
        @Field("vehicleId") vehicleId: String, @Field("project") project: String,
        @Field("screen") screen: String, @Field("deviceId") deviceId: String,
        @Field("isLive") isLive: Boolean
    ): Observable<ApiResponse<ArrayList<TooltipItem>>>

    @FormUrlEncoded
    @POST("service")
    fun getGeofenceData(
        @Field("action") action: String, @Field("userId") userId: String,
        @Field("status") status: String, @Field("companyId") companyId: String,
        @Field("view") view: String, @Field("geofenceId") geofenceId: Int,
        @Field("projectId") projectId: String
    ): Observable<ApiResponse<ArrayList<GeofenceDataBean>>>

    @FormUrlEncoded
    @POST("service")
    fun setTooltip(
        @Field("action") action: String, @Field("userId") userId: String,
        @Field("batteryPercentage") batteryPercentage: Boolean,
        @Field("batteryVoltage") batteryVoltage: Boolean
    ): Observable<ApiResult>

    @FormUrlEncoded
    @POST("service")
    fun setGeofenceTooltip(
        @Field("action") action: String, @Field("userId") userId: String,
        @Field("geofence") geofence: Boolean, @Field("markerLabel") markerLabel: Boolean
    ): Observable<ApiResult>

    @FormUrlEncoded
    @POST("service")
    fun setOverSpeed(
        @Field("action") action: String, @Field("userId") userId: String,
        @Field("vehicleId") vehicleId: String, @Field("overSpeed") overSpeed: Int
    ): Observable<ApiResult>

    /**
     * Returns a Call, so nothing is sent until the caller runs it with execute or enqueue.
     */
    @FormUrlEncoded
    @POST("service")
    fun getTrip(
        @Field("action") action: String, @Field("userId") userId: String,
        @Field("vehicleId") vehicleId: Int
    ): Call<ApiResult>

    /**
     * A null information is left out of the form rather than sent empty.
     */
    @FormUrlEncoded
    @POST("service")
    fun submitTrip(
        @Field("action") action: String, @Field("userId") userId: String,
        @Field("vehicleId") vehicleId: Int, @Field("dateTime") dateTime: Long,
        @Field("information") information: String?
    ): Call<ApiResult>

    companion object {
        // Retrofit rejects a base URL that lacks a trailing slash, so one is added: a base ending
        // in /api becomes /api/, and requests then reach /api/service.
        fun create(baseUrl: String): ApiService = Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            // Call answers reach the main thread, as Retrofit's Android platform delivers them.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
            .create(ApiService::class.java)
    }
}
