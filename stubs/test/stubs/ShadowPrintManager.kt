// Stand-in for the device's print service, which Robolectric lacks: a shadow of PrintManager,
// registered in robolectric.properties, whose print() returns and keeps the job as a device
// does right after print(): created, neither completed nor failed.
package stubs

import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrintManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PrintManager::class)
class ShadowPrintManager {
    @RealObject
    private lateinit var printManager: PrintManager
    private val printJobs = mutableListOf<PrintJob>()
    private val infos = mutableMapOf<PrintJobId, PrintJobInfo>()

    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes): PrintJob {
        val info = PrintJobInfo()
        info.id = PrintJobId()
        info.label = printJobName
        info.attributes = attributes
        info.state = PrintJobInfo.STATE_CREATED
        val printJob = ReflectionHelpers.callConstructor(PrintJob::class.java,
            ClassParameter.from(PrintJobInfo::class.java, info), ClassParameter.from(PrintManager::class.java, printManager))
        printJobs.add(printJob)
        infos[info.id] = info
        return printJob
    }

    @Implementation
    fun getPrintJobs(): List<PrintJob> = printJobs

    @Implementation
    fun getPrintJobInfo(printJobId: PrintJobId) = infos[printJobId]
}
