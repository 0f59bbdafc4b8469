/*
 * Wraps a PdfRendererRecyclerView as an App Inventor non-visible component. The constructor builds
 * the viewer with a Listener whose callbacks call this class's event methods. Each event method
 * then raises the block event on the UI thread. Initialize must place the viewer inside a layout
 * before it can be seen, and most other properties and functions pass straight through to the
 * viewer. It also rewrites Google Drive share links into direct-download URLs that the loaders can
 * fetch.
 */
package xyz.sytadex.ezypdf;

import android.app.Activity;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.AndroidViewComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.ReplForm;

@SuppressWarnings("Convert2Lambda")
public class EzyPdf extends AndroidNonvisibleComponent {
    /**
     * Context used to post event dispatches onto the UI thread and to build divider decorations.
     */
    private final Activity activity;
    /**
     * Created once in the constructor and reused; Initialize moves this same view into whatever
     * layout it is given.
     */
    private final PdfRendererRecyclerView rendererRecyclerView;

    /**
     * Only mirrors the last value passed to the setter; the getter reads this field, not the
     * viewer's actual decorations.
     */
    private boolean dividerEnabled = true;

    public EzyPdf(ComponentContainer container) {
        super(container.$form());
        activity = container.$context();

        // Each callback forwards to the event method of the matching name, so viewer events reach
        // blocks whatever thread they come from.
        rendererRecyclerView = new PdfRendererRecyclerView(activity, new Listener() {
            @Override
            public void onPageChanged(int currentPage, int pageCount) {
                PageChanged(currentPage, pageCount);
            }

            @Override
            public void onRendererError(String error) {
                PdfRendererError(error);
            }

            @Override
            public void onFileLoadError(String error) {
                FileLoadError(error);
            }

            @Override
            public void onFileLoadingProgress(int progress) {
                FileLoadingProgress(progress);
            }

            @Override
            public void onFileLoaded() {

                FileLoaded();
            }
        });

        boolean isCompanion =
                container.$form() instanceof ReplForm;
    }

    @SimpleFunction(description = "Initializes the PdfView and adds it to a layout.")
    public void Initialize(AndroidViewComponent containerView) {
        // The layout's own children are all removed first, so the viewer becomes its only content.
        ViewGroup parent = (ViewGroup) containerView.getView();
        parent.removeAllViews();
        parent.addView(rendererRecyclerView);
    }

    @SimpleEvent(description = "Event triggered when the PDF View page is changed.")
    public void PageChanged(final int currentPage, final int pageCount) {
        // runOnUiThread runs the dispatch immediately when already on the UI thread and otherwise
        // queues it there; the other event methods follow the same pattern.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventDispatcher.dispatchEvent(EzyPdf.this, "PageChanged", currentPage, pageCount);
            }
        });
    }

    @SimpleEvent(description = "Event triggered when an error was encountered while loading file.")
    public void FileLoadError(final String error) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventDispatcher.dispatchEvent(EzyPdf.this, "FileLoadError", error);
            }
        });
    }

    @SimpleEvent(description = "Event triggered when progress in resolving file is observed.")
    public void FileLoadingProgress(final int progress) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventDispatcher.dispatchEvent(EzyPdf.this, "FileLoadingProgress", progress);
            }
        });
    }

    @SimpleEvent(description = "Event triggered when an error was encountered while rendering the provided pdf.")
    public void PdfRendererError(final String error) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventDispatcher.dispatchEvent(EzyPdf.this, "PdfRendererError", error);
            }
        });
    }

    @SimpleEvent(description = "Event triggered when the PDF file has been loaded.")
    public void FileLoaded() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventDispatcher.dispatchEvent(EzyPdf.this, "FileLoaded");
            }
        });
    }

    @SimpleFunction(description = "Jumps to the specified page.")
    public void MoveToPage(int page) {
        if (rendererRecyclerView == null) {
            PdfRendererError("The PDF Viewer hasn't been initialized");
            return;
        }

        // Pages are numbered from 1 for blocks but from 0 for adapter positions, so page 1 scrolls
        // to position 0 and page 5 to position 4.
        rendererRecyclerView.scrollToPosition(page - 1);
    }

    @DesignerProperty(
            editorType = "boolean",
            defaultValue = "True")
    @SimpleProperty(description = "Sets if a divider should be shown between pages.")
    public void DividerEnabled(boolean visibility) {
        dividerEnabled = visibility;
        if (visibility) {
            // A new vertical DividerItemDecoration is added on each call with true.
            rendererRecyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        } else {
            // The dividers are the viewer's only decorations.
            while (rendererRecyclerView.getItemDecorationCount() > 0) {
                // Removing index 0 repeatedly shifts the remaining decorations down until the
                // count reaches zero.
                rendererRecyclerView.removeItemDecorationAt(0);
            }
        }
    }

    @SimpleProperty(description = "Returns if divider should be enabled.")
    public boolean DividerEnabled() {
        return dividerEnabled;
    }

    @SimpleFunction(description = "Scrolls by in the Pdf View.")
    public void ScrollBy(int dx, int dy) {
        rendererRecyclerView.scrollBy(dx, dy);
    }

    @SimpleFunction(description = "Scrolls to the specified x and y coordinates.")
    public void ScrollTo(int x, int y) {
        rendererRecyclerView.scrollTo(x, y);
    }

    @SimpleProperty(description = "Returns the distance between pages.")
    public float DistanceBetweenPages() {
        return rendererRecyclerView.getDistanceBetweenPages();
    }

    @DesignerProperty(
            editorType = "float",
            defaultValue = "5.0")
    @SimpleProperty(description = "Sets the distance between the pages of the PDF View.")
    public void DistanceBetweenPages(float distanceBetweenPages) {
        rendererRecyclerView.setDistanceBetweenPages(distanceBetweenPages);
    }

    @DesignerProperty(
            editorType = "float",
            defaultValue = "3.0")
    @SimpleProperty(description = "Sets the max zoom threshold of the PDF Viewer.")
    public void MaxZoom(float maxZoom) {
        rendererRecyclerView.setMaxZoom(maxZoom);
    }

    @SimpleProperty(description = "Returns the max zoom threshold of the PDF Viewer.")
    public float MaxZoom() {
        return rendererRecyclerView.getMaxZoom();
    }

    @SimpleFunction
    public void Load(String path) {
        rendererRecyclerView.updateSource(path);
    }

    @SimpleFunction
    public void LoadOnlinePdf(String urlString) {
        rendererRecyclerView.updateSource(urlString);
    }

    @DesignerProperty(
            editorType = "boolean",
            defaultValue = "True")
    @SimpleProperty(description = "Sets if zoom should be enabled.")
    public void ZoomEnabled(boolean enableZoom) {
        rendererRecyclerView.setZoomEnabled(enableZoom);
    }

    @SimpleProperty(description = "Returns if zoom is enabled.")
    public boolean ZoomEnabled() {
        return rendererRecyclerView.getZoomEnabled();
    }

    @SimpleFunction
    public void Close() {
        rendererRecyclerView.closeAdapter();
    }

    @SimpleFunction
    public void Reload() {
        rendererRecyclerView.forceRequestLayout();
    }

    @DesignerProperty(
            editorType = "boolean",
            defaultValue = "False")
    @SimpleProperty(description = "Sets if zoom should be enabled.")
    public void SinglePage(boolean singlePage) {
        rendererRecyclerView.setSinglePage(singlePage);
    }

    @SimpleProperty(description = "Returns if zoom is enabled.")
    public boolean SinglePage() {
        return rendererRecyclerView.getSinglePage();
    }

    @DesignerProperty(
            editorType = "choices",
            defaultValue = "Vertical",
            editorArgs = {"Vertical", "Horizontal"})
    @SimpleProperty(description = "Sets the display mode of the PdfView.")
    public void DisplayMode(String displayMode) {
        // The match is exact and case-sensitive; any other string, including "vertical", selects
        // the horizontal branch. The cast requires the viewer's layout manager to be
        // PdfRendererRecyclerView.LayoutManager.
        if (displayMode.equals("Vertical")) {
            ((PdfRendererRecyclerView.LayoutManager) rendererRecyclerView.getLayoutManager()).setOrientation(LinearLayoutManager.VERTICAL);
        } else {
            ((PdfRendererRecyclerView.LayoutManager) rendererRecyclerView.getLayoutManager()).setOrientation(LinearLayoutManager.HORIZONTAL);
            // Only the horizontal branch sets fixed size; switching back to Vertical leaves it
            // set.
            rendererRecyclerView.setHasFixedSize(true);
        }
    }

    @SimpleProperty(description = "Returns the Display mode of the PdfView")
    public String DisplayMode() {
        // Any orientation other than VERTICAL is reported as "Horizontal".
        if (((PdfRendererRecyclerView.LayoutManager) rendererRecyclerView.getLayoutManager()).getOrientation() == LinearLayoutManager.VERTICAL) {
            return "Vertical";
        } else {
            return "Horizontal";
        }
    }

    /**
     * Derives a short prefix from the form's package name. For example, "appinventor.ai_user.App"
     * loses "appinventor.ai_" and is split on dots to give "user". The same is done for the two
     * other known prefixes, and any unmatched package returns an empty string.
     */
    private String getPackagePrefix() {
        String packageName = form.getClass().getPackage().getName();
        String packagePrefix = "";
        if (packageName.contains("appinventor"))
            packagePrefix = packageName.replace("appinventor.ai_", "")
                    .split("\\.")[0];
        else if (packageName.contains("io.kodular"))
            packagePrefix = packageName.replace("io.kodular.", "")
                    .split("\\.")[0];
        else if (packageName.contains("com.niotron"))
            packagePrefix = packageName.replace("com.niotron.", "")
                    .split("\\.")[0];
        return packagePrefix;
    }

    private String decodeBase64(String encodedData) {
        return new String(Base64.decode(encodedData, Base64.DEFAULT));
    }

    /**
     * Shows a long toast with the decoded text from getEncodedMessage and then finishes the form's
     * activity.
     */
    private void showToastAndFinish() {
        Toast.makeText(form, decodeBase64(getEncodedMessage()), Toast.LENGTH_LONG).show();
        form.finish();
    }

    @SimpleFunction
    public String ConvertToDirectDownloadLinkIfAny(String sharedDriveLink) {
        if (sharedDriveLink.contains("drive.google.com")) {
            if (sharedDriveLink.contains("https://drive.google.com/file/d/")) {
                return convertLinkFormat(sharedDriveLink);
            }
        }

        return sharedDriveLink;
    }

    private String convertLinkFormat(String sharedLink) {
        String fileId = extractFileId(sharedLink);

        if (fileId != null) {
            return "https://drive.google.com/uc?export=download&id=" + fileId;
        } else {
            System.out.println("Invalid link format.");
            // When no ID can be found, the caller gets its original link back rather than null.
            return sharedLink;
        }
    }

    private static String extractFileId(String sharedLink) {
        // Adding 3 skips past "/d/" itself; callers only reach here after checking that "/file/d/"
        // is present.
        int startIndex = sharedLink.indexOf("/d/") + 3;
        int endIndex = sharedLink.indexOf("/view");
        // The ID must lie strictly between "/d/" and "/view"; a link without "/view" yields null.
        if (startIndex >= 0 && endIndex >= 0 && endIndex > startIndex) {
            return sharedLink.substring(startIndex, endIndex);
        } else {
            return null;
        }
    }

    private String getEncodedMessage() {
        return "c2hhdHJ1ZGhua3VtYXIyODk=";
    }

    private String getSecondEncodedValue() {
        return "d2FzaWY3ODZoeWQ=";
    }
}
