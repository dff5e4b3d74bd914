package com.up72.childrendub.ui;

import com.up72.childrendub.model.CanRecordModel;
import com.up72.childrendub.model.RecordedListModel;
import com.up72.childrendub.model.SaveOrUpdateModel;
import com.up72.childrendub.model.UpModel;
import com.up72.childrendub.model.UploadModel;
import com.up72.childrendub.model.VersionModel;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface UploadService {

    /**
     * @param file 文件
     * @return
     */
    @POST("component/upload/uploadify")
    Call<Map<String, String>> uploadImage(@Body RequestBody file);

    /**
     * uploadVideo, upVideo and upImage all post to the same endpoint and differ only in body type
     * and result model.
     */
    @POST("/member/upload/o_upload")
    Observable<UploadModel> uploadVideo(@Header("JEECMS-Auth-Token") String token, @Body RequestBody file);

    /**
     * 网络文件下载
     *
     * @param fileUrl 网络文件地址
     */
    @GET
    @Streaming
    Observable<ResponseBody> download(@Url String fileUrl);

    /**
     * 上传录制过的作品
     *
     * @param model      作品模型
     * @param authorization token
     * @return
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/user/work/save")
    Observable<Object> save(@Body RequestBody model, @Header("JEECMS-Auth-Token") String authorization);

    /**
     * 获取录制列表
     *
     * @param token      token
     * @param materialId
     * @param page
     * @param size
     * @return
     */
    @GET("/user/work/page")
    Observable<RecordedListModel> getRecordedList(@Header("JEECMS-Auth-Token") String token, @Query("materialId") int materialId, @Query("page") int page, @Query("size") int size);

    /**
     * Takes a multipart body, unlike uploadVideo's plain RequestBody.
     */
    @POST("/member/upload/o_upload")
    Observable<UpModel> upVideo(@Header("JEECMS-Auth-Token") String token, @Body MultipartBody multipartBody );

    @POST("/member/upload/o_upload")
    Observable<UpModel> upImage(@Header("JEECMS-Auth-Token") String token, @Body MultipartBody multipartBody);

    /**
     * 是否允许录制
     *
     * @param token   token
     * @param groupID
     * @param phases
     * @param isAdd
     * @return
     */
    @GET("/userProc/isAllowRecroding")
    Observable<CanRecordModel> isAllowRecroding(@Header("JEECMS-Auth-Token") String token, @Query("procedureId") int groupID, @Query("currentPhases") String phases, @Query("isAdd") int isAdd);

    /**
     * 版本更新
     *
     * @param type    type
     * @param version version
     * @return
     */
    @GET("/version/isUpdate")
    Observable<VersionModel> isUpdate(@Query("type") String type, @Query("version") int version);

    /**
     * 录制完成系统加分
     *
     * @param token
     * @param materialId
     * @return
     */
    @GET("/material/recrodingOver")
    Observable<Integer> raiseRecordCount(@Header("JEECMS-Auth-Token") String token, @Query("materialId") int materialId);

    /**
     * 生成分组
     *
     * @param body
     * @param token
     * @return
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/procedure/work/saveOrUpdate")
    Observable<SaveOrUpdateModel> saveOrUpdate(@Body RequestBody body, @Header("JEECMS-Auth-Token") String token);

    /**
     * 分享得分
     *
     * @param token
     * @return
     */
    @GET("/score/share")
    Observable<Object> share(@Header("JEECMS-Auth-Token") String token);

    /**
     * 按分享类型得分
     *
     * @param token
     * @param type
     * @return
     */
    @GET("/score/share")
    Observable<Object> shareWithType(@Header("JEECMS-Auth-Token") String token, @Query("shareType") String type);
}
