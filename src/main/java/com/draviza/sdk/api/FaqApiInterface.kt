/*
 * Declares the Retrofit endpoints for a complaint feature. They list a user's questions and their
 * replies, submit, reply to, rate and delete questions, and fetch an upload token from an absolute
 * URL. Each method returns an unexecuted Call<ResponseData> that the caller must execute or
 * enqueue.
 */
package com.draviza.sdk.api

import com.draviza.sdk.faq.model.FaqSubmit
import com.draviza.sdk.model.ResponseData
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * 功能介绍:Api
 */
interface FaqApiInterface {

    /**
     * The full URL (bbg_upload_token_url) overrides the base URL, so this call goes to a different
     * host from the other endpoints.
     */
    @GET
    fun uploadImageToken(@Url url: String): Call<ResponseData>

    /**
     * Paging values are sent as strings; by default the query asks for pageNo "0" with pageSize
     * "50".
     */
    @GET("v1/complaints")
    fun questionList(
        @Query("gameId") gameId: String,
        @Query("userId") userId: String,
        @Query("pageNo") pageNo: String = "0",
        @Query("pageSize") pageSize: String = "50",
    ): Call<ResponseData>

    /**
     * The id is substituted into the path, and replies default to a pageSize of "100".
     */
    @GET("v1/complaints/replications/{id}")
    fun replyList(
        @Path("id") id: String,
        @Query("pageNo") pageNo: String = "0",
        @Query("pageSize") pageSize: String = "100",
    ): Call<ResponseData>

    @POST("v1/complaints")
    fun submitQuestion(
        @Body submitFaq: FaqSubmit,
    ): Call<ResponseData>

    /**
     * The body is a raw RequestBody, so the caller chooses its content type and encoding.
     */
    @POST("v1/complaints/replications")
    fun questionReply(
        @Body body: RequestBody
    ): Call<ResponseData>

    /**
     * Same path as replyList but sent with PUT, carrying the rating in the body.
     */
    @PUT("v1/complaints/replications/{id}")
    fun ratingQuestion(
        @Path("id") id: String,
        @Body body: RequestBody
    ): Call<ResponseData>

    /**
     * The question id goes into the path; the request has no body.
     */
    @DELETE("v1/complaints/{id}")
    fun removeQuestion(
        @Path("id") id: String
    ): Call<ResponseData>
}
