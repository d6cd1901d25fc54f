package org.tormetec.bibcs4.server

import com.google.gson.GsonBuilder
import okhttp3.ResponseBody
import org.tormetec.bibcs4.model.Report
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ServerConnector {

    private val api: ServerApi

    init {
        val gsonBuilder = GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
        val retrofit = Retrofit.Builder()
            // The system property "bibcs.server" points the app at another server, e.g. the stand-in in stubs/.
            .baseUrl(System.getProperty("bibcs.server", "http://www.bible-app.example/bibcs/"))
            .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
            .build()
        api = retrofit.create(ServerApi::class.java)
    }

    /**
     * Sends [Report] to the server
     */
    fun sendReport(report: Report): Call<ResponseBody> = api.sendReport(report)

}
