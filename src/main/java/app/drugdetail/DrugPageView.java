/*
 * Base FrameLayout for the drug detail pages, holding a drug and a data observer and defining the
 * Listener callbacks that views such as BookmarkToolbar use to report navigation and bookmark
 * actions. unregisterObserver detaches that observer from the app-wide backgroundSync. The
 * protected constructor leaves creation to subclasses or code in this package.
 */
package app.drugdetail;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import app.ads.DrugsDataThread;

import ru.telrira.drugs.App;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.DrugForm;
import ru.telrira.drugs.model.SearchItem;

public class DrugPageView extends FrameLayout {
    private DrugsDataThread.DrugsListener observer;
    private Drug drug;

    public Drug getDrug() {
        return drug;
    }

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

        void onFtgSelected(int ftgId, String title);

        void onUrlOpened(String url);

        void onAtcLevelOpened(String atc, String title, String subtitle);

        void onReferenceInfoOpened();

        /**
         * BookmarkToolbar calls this from both its add and remove buttons with the same drug, so
         * an implementation must check the current bookmark state itself.
         */
        void onBookmarkToggled(Drug drug);

        void onFormLinkClicked(DrugForm drugForm, String link);

        void onMkb10SearchOpened();

        void onAtcGroupOpened(int atcId, String code, String name);

        void onMkb10Opened(String code, String title, String path);

        void onFtgSearchOpened();

        void onAtcSearchOpened();

        void onQueryChanged(String query);

        void onSectionOpened(String sectionId);
    }
}
