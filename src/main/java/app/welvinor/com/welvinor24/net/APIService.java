/*
 * Declares the Retrofit endpoints the app calls; each returns a Call that callers run with enqueue
 * or execute. Paths under ws/ mostly take a body that is an AuthorizationResponse or a subclass
 * such as SearchDTO or OrderDTO. Several have twins without the ws/ prefix that take the same body
 * or none. Relative paths are resolved against the base URL of the Retrofit instance that built
 * this interface, and responses are converted into the declared model types.
 */
package app.welvinor.com.welvinor24.net;

import app.welvinor.com.welvinor24.net.model.AuthorizationRequest;
import app.welvinor.com.welvinor24.net.model.AuthorizationResponse;
import app.welvinor.com.welvinor24.net.model.LocationDTO;
import app.welvinor.com.welvinor24.net.model.OrderDTO;
import app.welvinor.com.welvinor24.net.model.Price;
import app.welvinor.com.welvinor24.net.model.Profile;
import app.welvinor.com.welvinor24.net.model.SearchDTO;
import app.welvinor.com.welvinor24.net.model.Service;
import app.welvinor.com.welvinor24.net.model.SignupForm;
import app.welvinor.com.welvinor24.net.model.StatusDTO;
import app.welvinor.com.welvinor24.net.model.TextModel;

import java.util.LinkedList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Апи сервиса для взаимодействиями с сервером
 */
public interface APIService {
    /**
     * Exchanges an AuthorizationRequest for an AuthorizationResponse, the same type that many ws/
     * calls below post as their body.
     */
    @POST("ws/login")
    Call<AuthorizationResponse> login(@Body AuthorizationRequest authorizationRequest);

    /**
     * The number goes into the phoneNumber query parameter of a GET, and Retrofit URL-encodes it,
     * so a leading + is sent escaped.
     */
    @GET("send_sms")
    Call<JsonResponse> sendSms(@Query("phoneNumber") String value);

    @POST("signup")
    Call<JsonResponse> singup(@Body SignupForm singupForm);

    /**
     * Shares the SignupForm body type with signup, so both requests are built from the same form
     * object.
     */
    @POST("reset_password")
    Call<JsonResponse> resetPass(@Body SignupForm signupForm);

    /**
     * На входе профиль
     */
    @POST("ws/account/update")
    Call<JsonResponse> updateProfile(@Body Profile profile);


    @POST("ws/account/current")
    Call<Profile> getCurrentAccount(@Body AuthorizationResponse authorizationResponse);
    /**
     * На входе объект с данными, необходимыми для поиска/с авторизационным контентом
     * поля: Параметры для поиска
     */
    @POST("ws/account/search")
    Call<LinkedList<Profile>> search(@Body SearchDTO authorizationResponse);
    /**
     * The same search on the path without ws/, posting the same SearchDTO body.
     */
    @POST("account/search")
    Call<LinkedList<Profile>> searchPublic(@Body SearchDTO authorizationResponse);

    /**
     * Posts to the same path as search but with no body, so no SearchDTO filter fields are sent.
     */
    @POST("ws/account/search")
    Call<LinkedList<Profile>> searchAll();

    @POST("account/search")
    Call<LinkedList<Profile>> searchAllPublic();

    /**
     * Поиск профиля по телефону
     */
    @POST("ws/account/search_phone")
    Call<Profile> searchProfileByPhone(@Body SearchDTO authorizationResponse);

    /**
     * Public twin of searchProfileByPhone; it takes the same SearchDTO, whose phoneNumber field
     * carries the number.
     */
    @POST("account/search_phone")
    Call<Profile> searchProfileByPhonePublic(@Body SearchDTO authorizationResponse);

    /**
     * На входе id профиля
     */
    @POST("ws/account/favorites/add")
    Call<JsonResponse> addFavorite(@Query("id") String id, @Body AuthorizationResponse authorizationResponse);

    /**
     * На входе id профиля
     */
    @POST("/ws/account/favorites/remove")
    Call<JsonResponse> removeFavorite(@Query("id") String id, @Body AuthorizationResponse authorizationResponse);

    /**
     * На входе объект с данными авторизационного контента
     * Аналог Search но с избранным
     */
    @POST("ws/account/favorites/list")
    Call<List<Profile>> getLitsFavorites(@Body AuthorizationResponse authorizationResponse);
    /**
     * На входе объект с данными заказа
     */
    @POST("ws/order/create")
    Call<JsonResponse> createOrder(@Body OrderDTO order);

    /**
     * На входе id + заказ
     */
    @POST("ws/order/{id}/update")
    Call<JsonResponse> updateOrder(@Path("id") String id, @Body OrderDTO order);

    /**
     * На входе id и авторизационный контент
     * На выходе заказ
     */
    @POST("ws/order/{id}")
    Call<OrderDTO> getOrder(@Path("id") String id, @Body AuthorizationResponse authorizationResponse);

    /**
     * На входе authorizationResponse
     */
    @POST("ws/order/my")
    Call<List<OrderDTO>> getMyOrders(@Body AuthorizationResponse authorizationResponse);

    /**
     * Takes only the auth object, so the path alone decides which set of orders comes back; the
     * same holds for getOrdersForExecuter.
     */
    @POST("ws/order/list")
    Call<List<OrderDTO>> getOrders(@Body AuthorizationResponse authorizationResponse);

    @POST("ws/order/search")
    Call<List<OrderDTO>> getOrdersForExecuter(@Body AuthorizationResponse authorizationResponse);

    /**
     * На входе id + авторизационный контент
     */
    @POST("ws/order/{id}/remove")
    Call<JsonResponse> removeOrder(@Path("id") String id, @Body AuthorizationResponse authorizationResponse);

    /**
     * На входе объект с данными о местоположении
     */
    @POST("ws/account/location")
    Call<JsonResponse> sendLocation(@Body LocationDTO locationDTO);

    /**
     * На входе статус пользователя
     */
    @POST("ws/account/status")
    Call<JsonResponse> sendStatus(@Body StatusDTO statusDTO);

    /**
     * These two overloads hit the same path: one posts the auth object and the other posts with no
     * body. Both return the values as Service.Value.
     */
    @POST("loading_type/list")
    Call<List<Service.Value>> getLoadTypes(@Body AuthorizationResponse authorizationResponse);

    @POST("loading_type/list")
    Call<List<Service.Value>> getLoadTypes();

    /**
     * A plain GET with no parameters; IProfileInfo.loadCat uses it to find the profile's category.
     */
    @GET("service_category/list")
    Call<List<Service>> getServiceCategiries();



    /**
     * Returns regions as StatusDTO.Region, the nested type that OrderDTO stores directly.
     */
    @GET("regions")
    Call<List<StatusDTO.Region>> getRegions();


    /**
     * The key travels as the id query parameter; Retrofit leaves out a query parameter whose value
     * is null.
     */
    @GET("text")
    Call<TextModel> getTextForId(@Query("id") Integer key);

    @GET("price/last")
    Call<Price> getLastPrice();

}
