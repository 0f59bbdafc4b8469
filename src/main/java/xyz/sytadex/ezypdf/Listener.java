/*
 * Callbacks the PDF viewer uses to report page changes, errors, loading progress and completion.
 */
package xyz.sytadex.ezypdf;

public interface Listener {
    void onPageChanged(int currentPage,int totalPage);
    void onRendererError(String error);
    void onFileLoadError(String error);
    void onFileLoadingProgress(int percent);
    void onFileLoaded();
}
