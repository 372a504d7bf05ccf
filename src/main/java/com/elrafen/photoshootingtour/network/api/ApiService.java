/*
 * Declares the Retrofit endpoints for the photographer backend, each returning a Call whose
 * response body is converted into the named bean class. Every method sends the fixed header
 * content-language: zh_CN. Four calls take no Authorization header: login, phone-number check,
 * SMS-code check and password reset. Every other call takes the header value as its first
 * parameter, so those calls rely on a token the caller already holds. Paths written without a
 * leading slash are resolved by Retrofit against the base URL that the client is built with.
 */
package com.elrafen.photoshootingtour.network.api;

import com.elrafen.photoshootingtour.bean.BaseBean;
import com.elrafen.photoshootingtour.bean.ChargeDataBean;
import com.elrafen.photoshootingtour.bean.LoginInfoBean;
import com.elrafen.photoshootingtour.bean.LoginRequestBody;
import com.elrafen.photoshootingtour.bean.MaterialCheckBean;
import com.elrafen.photoshootingtour.bean.PersonalCenterBean;
import com.elrafen.photoshootingtour.bean.STSTokenBean;
import com.elrafen.photoshootingtour.bean.ShotDataBean;
import com.elrafen.photoshootingtour.bean.UploadBodyBean;
import com.elrafen.photoshootingtour.bean.UploadPicAddressBean;
import com.elrafen.photoshootingtour.bean.UserInfoBean;
import com.elrafen.photoshootingtour.bean.VersionUpdateBean;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Retrofit builds an implementation of this interface at runtime. The phone number travels as a
 * path segment in the phone check and user-info calls but as a query parameter in the SMS check
 * and the password reset. The statistics calls take maps whose String or Object values Retrofit
 * turns into query parameters.
 */
public interface ApiService {

    /**
     * Interface fields are implicitly public static final. Retrofit requires a base URL to end
     * with a slash, which this one does, so a relative path such as auth/photographer/login is
     * appended after api/.
     */
    String baseUrl = "https://photo.example/api/";

    String authorization="Bearer %s";

    //登录
    @Headers(
            "content-language: zh_CN"
    )
    @POST("auth/photographer/login")
    Call<LoginInfoBean> login(@Body LoginRequestBody requestBody);

    //刷新token
    @Headers("content-language: zh_CN")
    @POST("auth/photographer/refresh/token")
    Call<BaseBean> refreshToken(@Header("Authorization") String authorization);


    //校验手机号
    @Headers(
            "content-language: zh_CN"
    )
    @GET("system/api/photographer/user/code/{phonenumber}")
    Call<BaseBean> checkPhoneNum(@Path("phonenumber") String phoneNumber);

    //校验短信验证码
    @Headers(
            "content-language: zh_CN"
    )
    @POST("system/api/photographer/user/validate/sms/code")
    Call<BaseBean> checkSmsCode(@Query("phonenumber") String phoneNumber,
                                @Query("smsCode") String smsCode);

    //重置密码
    @Headers(
            "content-language: zh_CN"
    )
    @PUT("system/api/photographer/user/reset/password")
    Call<BaseBean> resetPwd(@Query("phonenumber") String phoneNumber,
                            @Query("newPassword") String newPassword);

    //获取用户信息
    @Headers(
            "content-language: zh_CN"
    )
    @GET("system/api/photographer/user/{phonenumber}")
    Call<UserInfoBean> getUserInfo(@Header("Authorization") String authorization,
                                   @Path("phonenumber") String phoneNumber);

    //上传照片绑定信息
    @Headers(
            "content-language: zh_CN"
    )
    @POST("system/api/photographer/workbench/uploadBindInfo")
    Call<UploadPicAddressBean> sendPicAddress(@Header("Authorization") String authorization,
                                              @Body UploadBodyBean uploadBodyBean);

    //获取STS临时密钥及文件目录
    @Headers(
            "content-language: zh_CN"
    )
    @GET("system/api/photographer/workbench/getStsTokenAndFileDir")
    Call<STSTokenBean> getSTSToken(@Header("Authorization") String authorization,
                                   @QueryMap Map<String, String> paramsMap);

    //获取个人数据
    @Headers(
            "content-language: zh_CN"
    )
    @GET("system/api/photographer/workStatistics/personalCenter")
    Call<PersonalCenterBean> getPersonalData(@Header("Authorization") String authorization,
                                             @QueryMap Map<String, String> paramsMap);

    //查询拍摄数据
    @Headers(
            "content-language: zh_CN"
    )
    @GET("system/api/photographer/workStatistics/shotData")
    Call<ShotDataBean> getShotData(@Header("Authorization") String authorization,
                                   @QueryMap Map<String, Object> paramsMap);

    //查询收费数据
    @Headers(
            "content-language: zh_CN"
    )
    @GET("system/api/photographer/workStatistics/chargeData")
    Call<ChargeDataBean> getChargeData(@Header("Authorization") String authorization,
                                       @QueryMap Map<String, Object> paramsMap);

    //登出
    @DELETE("auth/photographer/logout")
    @Headers("content-language: zh_CN")
    Call<BaseBean> logout(@Header("Authorization") String userToken);


    //最新版本查询
    @Headers("content-language: zh_CN")
    @GET("system/api/version/latest")
    Call<VersionUpdateBean> getLastVersion(@Header("Authorization") String userToken);

    //校验素材号是否有效
    @Headers("content-language: zh_CN")
    @GET("system/api/photographer/workbench/queryRecordByMaterialNum")
    Call<MaterialCheckBean> checkMaterial(@Header("Authorization") String userToken,
                                          @Query("materialNum")String materialNum);

}
