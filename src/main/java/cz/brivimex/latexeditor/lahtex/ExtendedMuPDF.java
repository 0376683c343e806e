/*
 * Renders one page of a PDF with MuPDF as a task. It either only reads the page size and page
 * count, or produces a bitmap and writes it as PNG, WebP, JPEG or SVG. run clears earlier results,
 * opens the document at the page, works out the target size and writes the file. It ends in
 * COMPLETE or ERROR and closes the core in both cases. getObject exposes the latest size, page
 * count and bitmap, which run publishes through volatile fields. start queues this task and each
 * dependent task in its group, and changeState passes state changes on to registered sources.
 */
package cz.brivimex.latexeditor.lahtex;

import android.graphics.Bitmap;
import android.graphics.PointF;

import cz.brivimex.latexeditor.library.content.ImageResize;
import cz.brivimex.latexeditor.library.content.ImageType;
import cz.brivimex.latexeditor.library.interfaces.PdfInfo;
import cz.brivimex.latexeditor.library.interfaces.TaskSource;
import cz.brivimex.latexeditor.mupdf.MuPDFCore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lah.spectre.multitask.TaskState;
import lah.tex.Task;

public class ExtendedMuPDF extends Task implements TaskChangeState,
        cz.brivimex.latexeditor.library.interfaces.Task<PdfInfo> {
    /**
     * Each call builds a new view that reads the fields only when its methods are called. Values
     * seen through it therefore change after the next reset or run.
     */
    public PdfInfo getObject() {
        return new PdfInfo() {
            @Override
            public PointF getDimensionsOfCurrentPage() {
                return result;
            }

            @Override
            public int getPageCount() {
                return pageCount;
            }

            @Override
            public Bitmap getBitmapOfCurrentPage() {
                return bitmap;
            }
        };
    }

    private volatile Bitmap bitmap;
    private final List<TaskSource<PdfInfo>> sources = new ArrayList<TaskSource<PdfInfo>>();
    private boolean invalidated = true;

    @Override
    public void start() {
        task_manager.add(this, getGroup());
        // Dependent tasks are queued in the same group as this task, so they run under the same
        // group.
        for (Task task : dependent_tasks){
            task_manager.add(task, getGroup());
        }
        task_manager.onStateChanged(this);
    }

    @Override
    public void syncStart() {
        run();
    }

    @Override
    public void validate() {
        invalidated = false;
    }

    @Override
    public void invalidate() {
        invalidated = true;
    }

    @Override
    public boolean isInvalidated() {
        return invalidated;
    }

    @Override
    public void addSource(TaskSource<PdfInfo> source) {
        synchronized (sources) {
            sources.add(source);
        }
    }

    @Override
    public void removeSource(TaskSource<PdfInfo> source) {
        synchronized (sources) {
            sources.remove(source);
        }
    }

    @Override
    public void changeState() {
        if (sources != null) {
            synchronized (sources) {
                for (TaskSource<PdfInfo> source : new ArrayList<>(sources)) {
                    source.onStateChange(this);
                }
            }
        }
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public synchronized File getOutputFile() {
        return outputFile;
    }

    @Override
    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    /**
     * When it is null, run writes next to the PDF, using the PDF path with the image extension
     * appended.
     */
    private volatile File outputFile;
    private String pdfPath;
    private volatile int pageCount;

    private ImageType imageType;
    private int width;
    private int height;
    private ImageResize resize;
    /**
     * Passed to the bitmap renderer. run forces it to true for JPG output.
     */
    private boolean background;
    private volatile PointF result;
    /**
     * run can change this value, because a negative page is set to 0 and stays so for later runs.
     */
    private int page;

    public ExtendedMuPDF(String pdfPath, ImageType imageType, int width, int height, ImageResize resize, int page,
            boolean background) {
        this.imageType = imageType;
        this.pdfPath = pdfPath;
        this.width = width;
        this.height = height;
        this.resize = resize;
        this.background = background;
        this.page = page;
    }

    @Override
    public String getDescription() {
        return null;
    }

    /**
     * Results are cleared before the parent resets, so readers of getObject see null and 0 rather
     * than stale values.
     */
    @Override
    public void reset() {
        result = null;
        bitmap = null;
        pageCount = 0;
        super.reset();
    }

    @Override
    public void run() {
        // Resetting first means a run that fails partway leaves no results from an earlier run.
        reset();
        MuPDFCore core = null;
        setState(TaskState.EXECUTING);
        FileOutputStream output = null;
        try {
            // A negative page opens and renders page 0.
            if (page < 0)
                page = 0;
            core = new MuPDFCore(pdfPath, page);
            // This local variable shadows the field, which is filled only for PDF_INFO. For image
            // output, getDimensionsOfCurrentPage therefore stays null.
            PointF result = core.getDimensionsOfCurrentPage();
            pageCount = core.getPageCount();
            if (imageType == ImageType.PDF_INFO){
                // For PDF_INFO the output file becomes the PDF itself and replaces any file set
                // earlier.
                outputFile = new File(pdfPath);
                this.result = result;
            }
            else {
                float h, w;
                // When both width and height are zero, the page is rendered at its own size.
                if (width == 0 && height == 0) {
                    w = result.x;
                    h = result.y;
                } else {
                    switch (resize) {
                        case IN:
                            // fit inside the requested box, keeping the aspect ratio
                            w = width;
                            // Example: a 600×800 page with a 300×300 box gives h = 300/600×800 =
                            // 400. That is more than 300, so h becomes 300 and w = 300/800×600 =
                            // 225.
                            h = width / result.x * result.y;
                            if (h > height) {
                                h = height;
                                w = height / result.y * result.x;
                            }
                            break;
                        // Any other resize mode stretches the page to exactly width × height. A
                        // null resize throws here, and the task ends in ERROR.
                        default:
                            w = width;
                            h = height;
                            break;
                    }
                }
                // This blank bitmap remains only for SVG output. For the raster types it is
                // replaced by the rendered one.
                bitmap = Bitmap.createBitmap((int)w, (int)h, Bitmap.Config.ARGB_8888);
                // JPEG stores no transparency, so JPG output is always rendered with the
                // background.
                background |= imageType == ImageType.JPG;
                if (imageType == ImageType.SVG){
                    String svg = core.getSVG(page, (int)w, (int)h, false);
                    if (outputFile == null) {
                        outputFile = new File(pdfPath + ".svg");
                    }
                    FileWriter writer = null;
                    try {
                        writer = new FileWriter(outputFile);
                        writer.write(svg);
                    } finally {
                        if (writer != null) {
                            writer.close();
                        }
                    }
                } else {
                    bitmap = core.getBitmap(page, (int) w, (int) h, background);
                    switch (imageType) {
                        case PNG:
                            if (outputFile == null) {
                                outputFile = new File(pdfPath + ".png");
                            }
                            output = new FileOutputStream(outputFile);
                            // The quality value 90 matters for lossy WebP and JPEG. PNG is
                            // lossless and ignores it.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, output);
                            output.close();
                            break;
                        case WEBP:
                            if (outputFile == null) {
                                outputFile = new File(pdfPath + ".webp");
                            }
                            output = new FileOutputStream(outputFile);
                            bitmap.compress(Bitmap.CompressFormat.WEBP, 90, output);
                            output.close();
                            break;
                        case JPG:
                            if (outputFile == null) {
                                outputFile = new File(pdfPath + ".jpg");
                            }
                            output = new FileOutputStream(outputFile);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
                            output.close();
                            break;
                    }
                }
            }
            // COMPLETE is set only after the file has been written, so sources see the finished
            // output.
            setState(TaskState.COMPLETE);
        }catch(Exception ex){
            ex.printStackTrace();
            // Any failure, including file errors and rendering errors, ends the task in ERROR. The
            // page count may already be set.
            setState(TaskState.ERROR);
        }
        finally {
            if (output != null){
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (core != null) {
                try {
                    // Errors from closing the core are dropped so that they do not replace the
                    // state already set.
                    core.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    @Override
    public void addDependencyTask(cz.brivimex.latexeditor.library.interfaces.Task task) {
        // The argument must be a lah.tex.Task, or the cast throws ClassCastException.
        addDependency((Task) task);
    }

}
