/*
 * Retrofit interface posting a Report as the request body to the report action and returning the
 * raw response.
 */
package org.tormetec.bibcs4.server

import okhttp3.ResponseBody
import org.tormetec.bibcs4.model.Report
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface ServerApi {

    @POST("sync4.php?action=report")
    fun sendReport(@Body report: Report): Call<ResponseBody>

}
