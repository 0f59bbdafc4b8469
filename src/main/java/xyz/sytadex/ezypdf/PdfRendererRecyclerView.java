/*
 * Shows a PDF as a vertical list of page images, one item per page, each rendered to a bitmap by
 * PdfRenderer, and adds pinch zoom, double-tap zoom and panning on top of the scrolling list. A
 * source string goes through updateSource. Web links go to OnlinePdfLoader, bare asset names and
 * "://" URIs are copied into the files directory's temp folder, and other paths are opened as they
 * are. The adapter is then notified and the first page event is sent. All zoom and pan state lives
 * in one Matrix: the gesture listeners change and clamp it, dispatchDraw applies it to every
 * child, and the layout manager reads it to rescale scroll distances. Progress, load, error,
 * render and page-change events go to the Listener passed to the constructor, which the adapter
 * also receives, and closeAdapter releases the renderer, its descriptor and the temp folder.
 */
package xyz.sytadex.ezypdf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Every scale change in this class uses the same factor for X and Y, and after each gesture the
 * matrix translation is clamped so the scaled content covers the view's measured area.
 */
public class PdfRendererRecyclerView extends RecyclerView {
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private final Matrix mMatrix;
    private Listener listener;
    /**
     * Raw sizes from the last measure spec, before any scaling; they bound the matrix clamp and
     * give the width that page heights are fitted to.
     */
    private int mWidth, mHeight;
    /**
     * Set by the first requestLayout and cleared only by forceRequestLayout, so at most one extra
     * posted layout pass is queued between resets.
     */
    private boolean mRequestedLayout = false;
    private boolean mSinglePage;
    /**
     * Lower bound used by every scale clamp, so gestures never leave the content smaller than the
     * view.
     */
    private final float mMinZoom = 1.0f;
    private float mMaxZoom = 5f;
    /**
     * The pixel value is used as each page's bottom margin; the dip value is kept only for the
     * getter.
     */
    private float mDistanceBetweenPages = 0f, mDistanceBetweenPagesDip;
    /**
     * Last position reported through onPageChanged; -1 means none yet, and updateSource restores
     * it.
     */
    private int mCurrentItemPosition = -1;
    private boolean zoomEnabled = true;

    /**
     * The adapter gets the same listener, so its progress, load and render events reach the caller
     * directly; both detectors are fed from onTouchEvent.
     */
    public PdfRendererRecyclerView(Context context, Listener listener) {
        super(context);
        setLayoutManager(new LayoutManager(context));
        PdfRendererAdapter adapter = new PdfRendererAdapter();
        this.listener = listener;
        adapter.setListener(listener);
        setAdapter(adapter);
        addOnScrollListener(new ScrollListener());
        mMatrix = new Matrix();
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    /**
     * Distance between pages
     *
     * @param dip Unit DIP
     */
    public void setDistanceBetweenPages(float dip) {
        // Example: 8 dip at density 2.0 becomes 16 px, using the system display metrics; only
        // pages bound after this call get the new margin.
        mDistanceBetweenPagesDip = dip;
        mDistanceBetweenPages = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dip, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Get distance between pages
     *
     * @return number of DIP
     */
    public float getDistanceBetweenPages() {
        return mDistanceBetweenPagesDip;
    }

    /**
     * Set maximum zoom
     *
     * @param maxZoom maximum zoom factor
     */
    public void setMaxZoom(float maxZoom) {
        // The current matrix is not rescaled here, so a new limit takes hold at the next pinch or
        // double tap.
        mMaxZoom = maxZoom;
    }

    /**
     * Get maximum zoom
     *
     * @return number of maximum zoom
     */
    public float getMaxZoom() {
        return mMaxZoom;
    }

    /**
     * Set zoom enable/disable
     *
     * @param zoomEnabled true/false
     */
    public void setZoomEnabled(boolean zoomEnabled) {
        // Read only by the pinch and double-tap handlers; panning through onScroll still moves
        // content that is already zoomed.
        this.zoomEnabled = zoomEnabled;
    }

    /**
     * Get zoom enable/disable
     *
     * @return enable/disable
     */
    public boolean getZoomEnabled() {
        return zoomEnabled;
    }

    /**
     * After close the renderer is null, so notifyDataSetChanged makes getItemCount return 0 and
     * the list empties; any failure is printed and otherwise ignored.
     */
    public void closeAdapter() {
        try {
            PdfRendererAdapter adapter = (PdfRendererAdapter) getAdapter();
            adapter.close();
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateSource(String path) {
        // Reset before loading so the new document's first visible position is reported even if it
        // equals the position shown before.
        mCurrentItemPosition = -1;
        PdfRendererAdapter adapter = (PdfRendererAdapter) getAdapter();
        // An http or https link is downloaded first. All other paths are handed to the adapter at
        // once.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            // On completion the downloaded path goes to adapter.updateSource, which picks its
            // branch by the path's form; errors there are reported through onFileLoadError.
            OnlinePdfLoader loader = new OnlinePdfLoader(getContext(), new OnlinePdfLoader.DownloadListener() {
                @Override
                public void onProgressUpdate(int progress) {
                    listener.onFileLoadingProgress(progress);
                }

                @Override
                public void onDownloadComplete(String filePath) {
                    try {
                        adapter.updateSource(getContext(), filePath);
                        adapter.notifyDataSetChanged();
                        dispatchPageChangeEvent();
                        listener.onFileLoaded();
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onFileLoadError(e.getMessage());
                    }
                }

                @Override
                public void onDownloadFailed(String errorMessage) {
                    listener.onFileLoadError(errorMessage);
                }
            });
            loader.resolveFile(path);
        } else {
            try {
                // The adapter copies assets and URIs itself and reports onFileLoaded, so this
                // branch only reports errors that escape the adapter.
                adapter.updateSource(getContext(), path);
                adapter.notifyDataSetChanged();
                dispatchPageChangeEvent();
            } catch (Exception e) {
                e.printStackTrace();
                listener.onFileLoadError(e.getMessage());
            }
        }
    }

    private void dispatchPageChangeEvent() {
        // When a page is taller than the viewport no item is fully visible and the call returns
        // -1, so the last partly visible item is used instead.
        int itemPosition = ((LinearLayoutManager) getLayoutManager()).findLastCompletelyVisibleItemPosition();
        if (itemPosition < 0) {
            itemPosition = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
        }
        // With an empty list both lookups give -1, matching the reset value, so nothing is
        // reported. Example: position 2 is reported as page 3 of the renderer's full page count,
        // which stays the total even in single-page mode.
        if (itemPosition != mCurrentItemPosition) {
            mCurrentItemPosition = itemPosition;
            PdfRendererAdapter adapter = (PdfRendererAdapter) getAdapter();
            listener.onPageChanged(itemPosition + 1, adapter.getPageCount());
        }
    }

    /**
     * True only while zoomed content is panned strictly inside its vertical range, so the drag
     * moves the matrix instead of scrolling the list. At the top or bottom edge it returns false
     * and the list scrolls again.
     */
    private boolean isScrollingInsideZoomedArea() {
        float[] m = new float[9];
        mMatrix.getValues(m);
        // Example: mHeight 1000 at scale 2 gives the open range -1000 < transY < 0; at scale 1 the
        // range is empty, so the list scrolls normally.
        float postScaleY = Math.min(Math.max(m[Matrix.MSCALE_Y], mMinZoom), mMaxZoom);
        float transY = m[Matrix.MTRANS_Y];
        return (transY < 0 && transY > (mHeight - mHeight * postScaleY));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The matrix wraps all child drawing so every page zooms and pans as one picture; save and
        // restore keep the transform from reaching anything drawn afterwards.
        canvas.save();
        canvas.concat(mMatrix);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Stored before super so the unscaled size is ready for onSizeChanged and the clamp.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Rescales to cover the new size and centres the result, replacing any zoom. Example:
        // measured 500 by 1000 and new size 1000 by 1000 give factor max(2, 1) = 2 and translation
        // (0, -500); when the new size equals the measured one the matrix becomes identity.
        float scaleFactor = Math.max((float) w / mWidth, (float) h / mHeight);
        mMatrix.setScale(scaleFactor, scaleFactor);
        mMatrix.postTranslate((w - mWidth * scaleFactor) / 2F, (h - mHeight * scaleFactor) / 2F);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Both detectors see every event first, so zoom and pan update the matrix whatever the
        // list does next; inside the zoomed range the event is consumed, otherwise RecyclerView
        // scrolls as well.
        mScaleDetector.onTouchEvent(ev);
        mGestureDetector.onTouchEvent(ev);
        if (isScrollingInsideZoomedArea()) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        boolean status = false;
        // An IllegalArgumentException from the default interception is printed and treated as
        // false instead of propagating.
        try {
            status = super.onInterceptTouchEvent(e);
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
        }
        return status;
    }

    /**
     * RecyclerView has no absolute scrolling, so this scrolls by the difference from the current
     * scroll offset.
     */
    @Override
    public void scrollTo(int x, int y) {
        // Example: at vertical offset 300, scrollTo(0, 100) becomes scrollBy(0, -200).
        scrollBy(x - computeHorizontalScrollOffset(), y - computeVerticalScrollOffset());
    }

    /**
     * If extra measuring passes are needed, this method bypasses the flag used to prevent
     * re-layout.
     */
    public void forceRequestLayout() {
        // Clearing the flag lets the requestLayout below queue one more posted onLayout.
        mRequestedLayout = false;
        requestLayout();
    }

    private void validateMatrixLimits() {
        float[] m = new float[9];
        mMatrix.getValues(m);
        // Scale goes into [1, mMaxZoom] first, then each axis's translation into [size - size *
        // scale, 0] so no content edge comes inside the view. Example: width 1000 at scale 2
        // allows transX from -1000 to 0, so 50 becomes 0 and -1200 becomes -1000.
        float postScaleX = Math.min(Math.max(m[Matrix.MSCALE_X], mMinZoom), mMaxZoom);
        float transX = m[Matrix.MTRANS_X];
        float postScaleY = Math.min(Math.max(m[Matrix.MSCALE_Y], mMinZoom), mMaxZoom);
        float transY = m[Matrix.MTRANS_Y];
        final float minTx = (mWidth - mWidth * postScaleX);
        final float minTy = (mHeight - mHeight * postScaleY);
        if (transX > 0) transX = 0;
        else if (transX < minTx) transX = minTx;
        if (transY > 0) transY = 0;
        else if (transY < minTy) transY = minTy;
        // Only scale and translation are written back; the other matrix entries keep their values.
        m[Matrix.MSCALE_X] = postScaleX;
        m[Matrix.MTRANS_X] = transX;
        m[Matrix.MSCALE_Y] = postScaleY;
        m[Matrix.MTRANS_Y] = transY;
        mMatrix.setValues(m);
    }

    @Override
    public void requestLayout() {
        // The normal request always goes through; the posted onLayout runs later on the UI thread
        // with the view's bounds at that time.
        super.requestLayout();
        if (!mRequestedLayout) {
            mRequestedLayout = true;
            post(new Runnable() {
                @Override
                public void run() {
                    onLayout(false, getLeft(), getTop(), getRight(), getBottom());
                }
            });
        }
    }

    /**
     * Render single page if true, otherwise render all pages
     *
     * @param singlePage true/false
     */
    public void setSinglePage(boolean singlePage) {
        // Takes effect when the adapter next counts or binds items, such as after updateSource.
        mSinglePage = singlePage;
    }

    /**
     * Get single page enable/disable
     *
     * @return enable/disable
     */
    public boolean getSinglePage() {
        return mSinglePage;
    }

    /**
     * Converts vertical scroll distances from screen pixels to unscaled content pixels.
     */
    class LayoutManager extends LinearLayoutManager {
        public LayoutManager(Context context) {
            super(context);
        }

        @Override
        public int scrollVerticallyBy(int dx, Recycler recycler, State state) {
            float[] m = new float[9];
            mMatrix.getValues(m);
            // Example: at scale 2 a 100 px drag scrolls 50 px of content, which the matrix draws
            // as 100; at scale 3 a 1 px step rounds to 0.
            return super.scrollVerticallyBy(Math.round(dx / m[Matrix.MSCALE_Y]), recycler, state);
        }
    }

    /**
     * Runs on every scroll step; dispatchPageChangeEvent drops steps that stay on the same page.
     */
    class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            dispatchPageChangeEvent();
        }
    }

    /**
     * Owns the renderer and its descriptor; updateSource, close and every render thread lock this
     * adapter, so a document is never swapped or closed in the middle of a page render.
     */
    public class PdfRendererAdapter extends RecyclerView.Adapter<PdfRendererAdapter.ViewHolder> {
        private PdfRenderer mPdfRenderer;
        private ParcelFileDescriptor mFileDescriptor;
        private Context context;
        private Listener listener;

        public synchronized void updateSource(Context context, String filePath) throws Exception {
            this.context = context;
            if (filePath != null && !filePath.isEmpty()) {
                File file;
                if (!filePath.contains("/")) {
                    file = copyAssetToFilesDir(filePath);
                } else {
                    if (filePath.contains("://")) {
                        file = copyInputStreamToFilesDir(Uri.parse(filePath));
                    } else {
                        file = new File(filePath);
                        listener.onFileLoaded();
                    }
                }
                // The descriptor must stay open for as long as the renderer uses it. close() shuts
                // the renderer first, then the descriptor, and so does a new document for the one
                // shown before.
                PdfRenderer previousRenderer = mPdfRenderer;
                // If opening the new descriptor throws, both fields still hold the previous
                // document.
                ParcelFileDescriptor previousDescriptor = mFileDescriptor;
                mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                mPdfRenderer = new PdfRenderer(mFileDescriptor);
                if (previousRenderer != null) {
                    previousRenderer.close();
                    previousDescriptor.close();
                }
            }
        }

        /**
         * The copy methods and render threads report through this listener.
         */
        public void setListener(Listener listener) {
            this.listener = listener;
        }

        public synchronized void close() {
            // When no document is open the first call throws, the exception is printed and the
            // temp folder is left as it is.
            try {
                mPdfRenderer.close();
                mFileDescriptor.close();
                mPdfRenderer = null;
                mFileDescriptor = null;
                // This deletes the temp folder of the files directory, where updateSource and
                // OnlinePdfLoader put their copies.
                deleteFiles(new File(getContext().getFilesDir(), "temp").getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void deleteFiles(String path) {
            // Depth first: children go before their folder, since a directory is deleted only when
            // empty; for a plain file listFiles gives null and only the file itself is deleted.
            File file = new File(path);
            if (file.exists()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.isDirectory()) {
                            deleteFiles(f.getAbsolutePath());
                        } else {
                            f.delete();
                        }
                    }
                }
                file.delete();
            }
        }

        @Override
        public PdfRendererAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Height starts at 0, so an item takes no space until its render sets the real size.
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setBackgroundColor(Color.WHITE);
            imageView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 0));
            return new ViewHolder(parent, imageView);
        }

        @Override
        public void onBindViewHolder(final PdfRendererAdapter.ViewHolder holder, final int position) {
            // Before any document is loaded there is nothing to draw and the item keeps its empty
            // view.
            if (mPdfRenderer == null) {
                return;
            }
            // Each bind starts a new thread, so fast scrolling can queue several renders that then
            // run one at a time on the adapter's lock.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // PdfRenderer allows one open page at a time and each bound item renders on
                    // its own thread, so the renders take the adapter's lock in turn. The page is
                    // closed even when rendering fails.
                    synchronized (PdfRendererAdapter.this) {
                        try (PdfRenderer.Page page = mPdfRenderer.openPage(position)) {
                            // Renders at twice the page's size in points. Example: a 612 by 792
                            // page gives a 1224 by 1584 ARGB_8888 bitmap, about 7.8 MB.
                            final Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2, Bitmap.Config.ARGB_8888);
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                            ((Activity) getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The view's context must be an Activity for the runOnUiThread
                                    // cast to succeed; view changes happen here on the UI thread.
                                    ImageView imageView = holder.getImageView();
                                    imageView.setImageBitmap(bitmap);
                                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) imageView.getLayoutParams();
                                    params.width = RecyclerView.LayoutParams.MATCH_PARENT;
                                    // Single-page mode fills the viewport; otherwise the height
                                    // keeps the page's aspect ratio at the measured width.
                                    // Example: width 1080 and a 612 by 792 page give round(1080 /
                                    // 612 * 792) = 1398 px, then the page gap as bottom margin.
                                    if (mSinglePage) {
                                        params.height = RecyclerView.LayoutParams.MATCH_PARENT;
                                        params.setMargins(0, 0, 0, 0);
                                    } else {
                                        params.height = Math.round(((float) mWidth / page.getWidth()) * page.getHeight());
                                        params.setMargins(0, 0, 0, (int) mDistanceBetweenPages);
                                    }
                                    imageView.setLayoutParams(params);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onRendererError(e.getMessage());
                        }
                    }
                }
            }).start();
        }

        @Override
        public int getItemCount() {
            // Single-page mode shows at most the first page; with no renderer the count is 0
            // either way.
            if (mPdfRenderer == null) {
                return 0;
            } else {
                if (mSinglePage) {
                    return Math.min(mPdfRenderer.getPageCount(), 1);
                }
                return mPdfRenderer.getPageCount();
            }
        }

        public int getPageCount() {
            // Always the full page count, also in single-page mode; the page-change event uses it
            // as the total.
            if (mPdfRenderer == null) {
                return 0;
            } else {
                return mPdfRenderer.getPageCount();
            }
        }

        private File copyAssetToFilesDir(String assetFileName) {
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                // Copies the asset to files/temp under its own name, replacing any earlier copy,
                // then reports progress and load; on failure it reports the error and returns
                // null.
                inputStream = context.getAssets().open(assetFileName);
                File tempDir = new File(context.getFilesDir(), "temp");
                if (!tempDir.exists()) {
                    tempDir.mkdirs();
                }
                File outputFile = new File(tempDir, assetFileName);
                outputStream = new FileOutputStream(outputFile);

                byte[] buffer = new byte[1024];
                int bytesRead;
                long totalBytes = 0;
                // The whole stream's length, read before the loop, as in OnlinePdfLoader.
                long length = inputStream.available();
                // Example: with 2048 bytes available, the first 1024-byte chunk reports 50; when
                // the length is 0 only the final 100 is sent.
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytes += bytesRead;
                    if (length > 0) {
                        int progress = (int) ((totalBytes * 100) / length);
                        listener.onFileLoadingProgress(progress);
                    }
                }
                listener.onFileLoadingProgress(100);
                listener.onFileLoaded();
                return outputFile;
            } catch (Exception e) {
                e.printStackTrace();
                listener.onFileLoadError(e.getMessage());
                return null;
            } finally {
                try {
                    inputStream.close();
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private File copyInputStreamToFilesDir(Uri uri) {
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                // Same copy as for assets, but read through the content resolver and named with
                // the current time in milliseconds, so each load leaves a new file until close
                // deletes the folder.
                inputStream = context.getContentResolver().openInputStream(uri);
                File tempDir = new File(context.getFilesDir(), "temp");
                if (!tempDir.exists()) {
                    tempDir.mkdirs();
                }
                File outputFile = new File(tempDir, "temp" + System.currentTimeMillis() + ".pdf");
                outputStream = new FileOutputStream(outputFile);

                byte[] buffer = new byte[1024];
                int bytesRead;
                long totalBytes = 0;
                // The whole stream's length, read before the loop, as in OnlinePdfLoader.
                long length = inputStream.available();
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytes += bytesRead;
                    if (length > 0) {
                        int progress = (int) ((totalBytes * 100) / length);
                        listener.onFileLoadingProgress(progress);
                    }
                }
                listener.onFileLoadingProgress(100);
                listener.onFileLoaded();
                return outputFile;
            } catch (Exception e) {
                e.printStackTrace();
                listener.onFileLoadError(e.getMessage());
                return null;
            } finally {
                try {
                    inputStream.close();
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Wraps the page ImageView as itemView and remembers the parent it was created for.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            private final ViewGroup mParentView;

            public ViewHolder(ViewGroup parent, ImageView imageView) {
                super(imageView);
                this.mParentView = parent;
            }

            public ViewGroup getParentView() {
                return mParentView;
            }

            public ImageView getImageView() {
                return (ImageView) itemView;
            }
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Moves the matrix against the scroll distance, then clamps it; at scale 1 the only
            // allowed translation is 0, so panning shows no change until zoomed.
            mMatrix.postTranslate(-distanceX, -distanceY);
            validateMatrixLimits();
            ViewCompat.postInvalidateOnAnimation(PdfRendererRecyclerView.this);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Multi-finger taps are left unhandled; with zoom off the tap is consumed without
            // change.
            if (e.getPointerCount() > 1) {
                return false;
            }
            if (!zoomEnabled) {
                return true;
            }
            float[] m = new float[9];
            mMatrix.getValues(m);
            // Toggles between mMinZoom and mMaxZoom around the view centre. The translation then
            // moves the tapped point toward the centre, and the clamp keeps the content in bounds.
            float postScale = m[Matrix.MSCALE_X] > mMinZoom ? mMinZoom : mMaxZoom;
            final float mx = getWidth() / 2f;
            final float my = getHeight() / 2f;
            // Example: a 1000 by 2000 view at scale 1 zooms to 5 about (500, 1000), giving
            // translation (-2000, -4000); a tap at (200, 300) adds (300, 700) for (-1700, -3300),
            // inside the clamp limits of -4000 and -8000. Any scale above 1, such as 1.5 after a
            // pinch, toggles back to 1.
            mMatrix.setScale(postScale, postScale, mx, my);
            mMatrix.postTranslate(mx - e.getX(), my - e.getY());
            validateMatrixLimits();
            ViewCompat.postInvalidateOnAnimation(PdfRendererRecyclerView.this);
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float[] m = new float[9];
            mMatrix.getValues(m);
            float postScale = m[Matrix.MSCALE_X];
            float scaleFactor = detector.getScaleFactor();
            // With zoom disabled nothing changes. Stops further enlarging at the maximum. Shrinking
            // is always applied, and the clamp keeps the scale at or above 1.
            if (!zoomEnabled || (postScale >= mMaxZoom && scaleFactor > 1)) {
                return false;
            }
            // Scales about the view centre, not the fingers' focus point. Example: at 4.8 a factor
            // of 1.1 gives 5.28, which the clamp trims to 5 without moving the translation.
            mMatrix.postScale(scaleFactor, scaleFactor, getWidth() / 2f, getHeight() / 2f);
            validateMatrixLimits();
            ViewCompat.postInvalidateOnAnimation(PdfRendererRecyclerView.this);
            return true;
        }
    }
}
