package app.drugdetail;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import app.ads.DrugsDataThread;

import ru.telrira.drugs.App;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.DrugForm;
import ru.telrira.drugs.model.SearchItem;

/**
 * Base drug page view. It keeps the current drug and a background sync listener.
 */
public class DrugPageView extends FrameLayout {
    private DrugsDataThread.DrugsListener observer;
    private Drug drug;

    public Drug getDrug() {
        return drug;
    }

    /**
     * Removes whatever observer this page holds from backgroundSync, so no more data callbacks
     * reach this page.
     */
    public void unregisterObserver() {
        App.instanceRef.get().backgroundSync.removeListener(observer);
    }

    protected DrugPageView(Context context) {
        super(context);
    }

    public interface Listener {
        void onViewClicked(View view);

        void onSearchItemSelected(SearchItem searchItem);

        void onDrugSelected(Drug drug);

        void onLinkOpened(String link, String title);

        void onPageSelected(int pageIndex, String title);

        void onImageOpened(String imageUrl);

        void onFileOpened(String fileName, String color, String title);

        void onBack();

        /**
         * This one callback covers both adding and removing a bookmark.
         */
        void onBookmarkToggled(Drug drug);

        void onFormSelected(DrugForm drugForm, String title);

        void onCloseRequested();

        void onNoteAdded(int index, String note, String date);

        void onTextShared(String text, String title, String format);

        void onRefresh();

        void onHomeClicked();

        void onQueryChanged(String query);

        void onSectionOpened(String sectionId);
    }
}
