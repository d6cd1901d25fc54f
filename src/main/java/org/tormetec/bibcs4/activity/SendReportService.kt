/*
 * Uploads every report stored in the database on the service's worker thread. A report is deleted
 * only after its upload call returns without throwing, so failed reports stay stored for a later
 * run.
 */
package org.tormetec.bibcs4.activity

import android.app.IntentService
import android.content.Intent
import org.tormetec.bibcs4.db.BibleDatabase
import org.tormetec.bibcs4.server.ServerConnector

class SendReportService : IntentService("SendReportService") {

    override fun onHandleIntent(intent: Intent?) {
        val db = BibleDatabase.getInstance(this)
        db.reportDao.getReports().forEach { report ->
            try {
                ServerConnector.sendReport(report).execute()
                db.reportDao.deleteReport(report)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
