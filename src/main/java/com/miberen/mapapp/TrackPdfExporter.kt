/*
 * Lays out a one-page A4 portrait PDF that sums up a track and writes it to a file, either on the
 * calling thread or through an AsyncTask that reports to a FileCallback. buildDocument puts a bold
 * title above a vertical content container with two weighted children. The upper child holds the
 * map view and a row with date and time, distance and duration. The lower child holds the
 * elevation and speed views, each followed by a summary row. exportPdf builds and saves the
 * document; exportPdfAsync runs exportPdf off the main thread and hands the document and file to
 * the callback.
 */
package com.miberen.mapapp

import track.ChartData
import track.PointsInfo
import model.TrackInfo

import app.util.DateTimeFormatHelper
import app.util.ErrorLogger
import app.util.UnitFormatter

import android.content.Context
import android.graphics.Typeface
import android.os.AsyncTask
import android.view.View

import pdf.Container
import pdf.Container.Orientation
import pdf.Element.Alignment
import pdf.Page
import pdf.PdfDocument
import pdf.TextElement
import pdf.ViewElement

import java.io.File

class TrackPdfExporter : FileCallbackHolder() {

    /**
     * chartData and pointsInfo may be null; then the matching summary row is still added, only
     * empty, while all three views are always added.
     */
    class PdfInputData(
        val trackInfo: TrackInfo,
        val chartData: ChartData?,
        val pointsInfo: PointsInfo?,
        val mapView: View,
        val elevView: View,
        val speedView: View
    )

    private fun buildDocument(
        ctx: Context,
        inputData: PdfInputData
    ): PdfDocument {

        val dateFormatHelper = DateTimeFormatHelper(ctx)

        val ti = inputData.trackInfo

        val pdfDoc = PdfDocument(ctx)

        /**
         * Every element is placed on this one page; no second page is ever added.
         */
        val page = pdfDoc.addPage(Page.PageSize.A4Portrait)

        val h1 = TextElement(ti.name).apply {
            setWidth(-1)
            setHeight(-2)
            alignment = Alignment.Center
            spaceBefore = 21
            spaceAfter = 0
            marginTop = 0
            textSizeSp = 21f
            typeFace = Typeface.DEFAULT_BOLD
        }
        page.add(h1)

        val contentContainer = Container().apply {
            orientation = Orientation.Vertical
            marginTop = 32
            spaceBefore = 0
            // The two children's grow weights, 3.5 for container2 and 6.5 for container3, add up
            // to exactly this 10.0.
            setWeightSum(10.0)
        }
        page.add(contentContainer)

        val container2 = Container().apply {

            setWidth(-1)
            spaceBefore = 0
            setHeight(0)
            setGrowWeight(3.5)
        }
        val mapImageElement = ViewElement(inputData.mapView).apply {
            setWidth(-1)
            setHeight(-2)
            spaceBefore = 0
            alignment = Alignment.Center
        }
        container2.add(mapImageElement)

        /*
         * Create and add a container with date, length and duration
         * of the track
         */
        Container().apply {
            setWidth(-1)
            setHeight(-2)
            setWeightSum(3.0)
            orientation = Orientation.Horizontal

            // Date and time both come from ti.time, joined by a comma and a space.
            val t1 = TextElement(
                "${dateFormatHelper.formatDate(ti.time)}, ${
                    dateFormatHelper.formatTime(
                        ti.time
                    )
                }"
            )
            // The three cells each have width 0 inside a row with weight sum 3.0 and are added
            // left, centre, right.
            t1.setWidth(0)
            t1.alignment = Alignment.Left
            t1.textSizeSp = 15f
            t1.typeFace = sansSerifFont
            add(t1)

            val t2 = TextElement(UnitFormatter.formatShortDistance(ti.distance, null).formatWithUnit(ctx))
            t2.setWidth(0)
            t2.alignment = Alignment.Center
            t2.textSizeSp = 15f
            t2.typeFace = sansSerifFont
            add(t2)


            val t3 = TextElement(UnitFormatter.formatDurationText(ti.duration))
            t3.setWidth(0)
            t3.alignment = Alignment.Right
            t3.textSizeSp = 15f
            t3.typeFace = sansSerifFont
            add(t3)

        }.let { container2.add(it) }

        contentContainer.add(container2)

        val container3 = Container().apply {
            setWidth(-1)
            paddingTop = 32
            paddingBottom = 64
            setHeight(0)
            setGrowWeight(6.5)
        }

        /**
         * container3 receives its children in this order: elevation view, elevation summary row,
         * speed view, speed summary row.
         */
        ViewElement(inputData.elevView).apply {
            setWidth(-1)
            setHeight(-2)
            alignment = Alignment.Center
        }.let { container3.add(it) }

        /*
         * The elevation and speed profile views, each followed by a line
         * with summary values
         */
        Container().apply {
            setWidth(-1)
            setHeight(-2)
            setWeightSum(2.0)

            orientation = Orientation.Horizontal

            // Without points info this row stays empty; otherwise a single text with ascent and
            // descent, three spaces apart, fills it, since its grow weight 2.0 equals the row's
            // weight sum.
            inputData.pointsInfo?.let {
                val txtElvMinMax = "${ctx.getString(R.string.altitude_short_s)}: " +
                        UnitFormatter.formatAltitude(it.ascent, null).formatWithUnit(ctx) + "   " +
                        "${ctx.getString(R.string.altitude_descent_short_s)}: " +
                        UnitFormatter.formatAltitude(it.descent, null).formatWithUnit(ctx)
                TextElement(txtElvMinMax).apply {
                    setWidth(0)
                    setGrowWeight(2.0)
                    alignment = Alignment.Center
                    textSizeSp = 15f
                    typeFace = sansSerifFont
                }.let { elem ->
                    add(elem)
                }
            }
        }.let { container3.add(it) }

        ViewElement(inputData.speedView).apply {
            setWidth(-1)
            setHeight(-2)
            spaceBefore = 32
            alignment = Alignment.Center
        }.let { container3.add(it) }

        Container().apply {
            setWidth(-1)
            setHeight(-2)
            setWeightSum(2.0)

            orientation = Orientation.Horizontal

            inputData.chartData?.let {
                val txtSpeedAvg = "\u2205 " +
                        UnitFormatter.formatSpeedValue(it.averageSpeed, null).formatWithUnit(ctx)
                TextElement(txtSpeedAvg).apply {
                    setWidth(0)
                    setGrowWeight(2.0)
                    alignment = Alignment.Center
                    textSizeSp = 15f
                    typeFace = sansSerifFont
                }.let { ele ->
                    add(ele)
                }
            }
        }.let { container3.add(it) }

        contentContainer.add(container3)

        return pdfDoc
    }

    /**
     * Create a document with all the components needed and export it.
     */
    override fun exportPdf(
        ctx: Context,
        inputData: PdfInputData,
        pdfFile: File
    ): PdfDocument {
        // The document is saved before it is logged and returned, and an exception from save goes
        // straight to the caller.
        val pdfDoc = buildDocument(ctx, inputData)
        pdfDoc.save(pdfFile)
        ErrorLogger.i("pdfDoc: $pdfDoc")
        return pdfDoc
    }

    override fun exportPdfAsync(
        ctx: Context,
        inputData: PdfInputData,
        pdfFile: File,
        cb: FileCallbackHolder.FileCallback
    ) {
        // doInBackground runs exportPdf on a worker thread and pairs the document with pdfFile;
        // onPostExecute then calls the callback on the main thread, always with true as the
        // success flag.
        object : AsyncTask<Void, Void, Pair<PdfDocument, File>>() {
            override fun doInBackground(vararg params: Void?): Pair<PdfDocument, File> {
                return Pair(
                    exportPdf(ctx, inputData, pdfFile),
                    pdfFile
                )
            }

            override fun onPostExecute(result: Pair<PdfDocument, File>) {
                cb.onResult(
                    true,
                    result.first,
                    result.second
                )
            }
        }.execute()
    }

    companion object {
        /**
         * Used by every body text element; only the title uses the bold default face.
         */
        private val sansSerifFont = Typeface.SANS_SERIF
    }
}
