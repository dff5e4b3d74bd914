/*
 * Retrofit interface for the login endpoints, with every call returning an RxJava Observable.
 * Methods that carry a JSON content-type header expect the caller to pass a JSON-encoded
 * RequestBody; the two GET calls take no arguments.
 */
package com.up72.childrendub.ui.login;

import com.up72.childrendub.model.DataModel;
import com.up72.childrendub.model.ThirdLoginModel;
import com.up72.childrendub.model.UserModel;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;

/**
 * 登录接口
 */
public interface LoginService {

    /**
     * Each map entry is sent as a separate multipart part, with the key as the part name.
     */
    @POST("/login")
    @Multipart
    Observable<UserModel> login(@PartMap Map<String, RequestBody> body);

    /**
     * This overload posts to the same path as the multipart variant, but no header is declared, so
     * the content type comes from the RequestBody itself.
     */
    @POST("/login")
    Observable<UserModel> login(@Body RequestBody body);

    /**
     * The fixed header sets the request's content type to JSON, so the body must already be
     * serialized as JSON.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/loginByPwd")
    Observable<UserModel> loginByPwd(@Body RequestBody body);

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/thirdParty/thirdLogin")
    Observable<UserModel> thirdLogin(@Body RequestBody body);

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/login/sendPhoneMsg")
    Observable<DataModel> sendPhoneMsg(@Body RequestBody body);

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/loginByCode")
    Observable<UserModel> loginByCode(@Body RequestBody body);

    @GET("/register/phoneAreaNumber")
    Observable<List<String>> phoneAreaNumber();

    @GET("/globalInfo")
    Observable<ThirdLoginModel> globalInfo();


}
