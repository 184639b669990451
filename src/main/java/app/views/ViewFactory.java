package app.views;

import android.content.Context;

import b8.DrugGroupsView;
import b8.SearchRowView;

import c9.Typography;

import com.yandex.div.internal.widget.tabs.t_2;

import i7.AppTheme;

import y7.ListStyle;
import y7.Navigation;

import f7.Bookmarks;

import ha.ListSupplier;
import v9.Provider;

/**
 * Provider that assembles a MainView from nine suppliers. It holds no instance: each get() queries
 * every supplier again and builds a new MainView.
 */
public final class ViewFactory implements Provider<MainView> {
    private final ListSupplier<SearchRowView> searchRowViewSupplier;

    private final ListSupplier<ListStyle> listStyleSupplier;

    private final ListSupplier<Typography> typographySupplier;

    private final ListSupplier<t_2> drawablesSupplier;

    private final ListSupplier<DrugGroupsView> drugGroupsViewSupplier;

    private final ListSupplier<Bookmarks> bookmarksSupplier;

    private final ListSupplier<Navigation> navigationSupplier;

    private final ListSupplier<AppTheme> appThemeSupplier;

    private final ListSupplier<Context> contextSupplier;

    /**
     * Each supplier is stored unchanged and is not read until get(), so building the factory
     * triggers no resolution.
     */
    public ViewFactory(ListSupplier<SearchRowView> listSupplier,
            ListSupplier<ListStyle> listSupplier2, ListSupplier<Typography> listSupplier3,
            ListSupplier<t_2> listSupplier4,
            ListSupplier<DrugGroupsView> listSupplier5,
            ListSupplier<Bookmarks> listSupplier6, ListSupplier<Navigation> listSupplier7,
            ListSupplier<AppTheme> listSupplier8, ListSupplier<Context> supplier) {
            
        this.searchRowViewSupplier = listSupplier;
        this.listStyleSupplier = listSupplier2;
        this.typographySupplier = listSupplier3;
        this.drawablesSupplier = listSupplier4;
        this.drugGroupsViewSupplier = listSupplier5;
        this.bookmarksSupplier = listSupplier6;
        this.navigationSupplier = listSupplier7;
        this.appThemeSupplier = listSupplier8;
        this.contextSupplier = supplier;
    }

    /**
     * Static factory equivalent to the constructor, taking the same arguments in the same order.
     */
    public static ViewFactory create(ListSupplier<SearchRowView> searchRowView2,
                                    ListSupplier<ListStyle> listStyle2,
                                    ListSupplier<Typography> typography2,
                                    ListSupplier<t_2> drawables2,
                                    ListSupplier<DrugGroupsView> drugGroupsView2,
                                    ListSupplier<Bookmarks> bookmarks2,
                                    ListSupplier<Navigation> navigation2,
                                    ListSupplier<AppTheme> appTheme2,
                                    ListSupplier<Context> context2
                                    ) {
                  
        return new ViewFactory(searchRowView2, listStyle2, typography2, drawables2, drugGroupsView2, bookmarks2, navigation2, appTheme2, context2);
    }
    
    /**
     * Builds a MainView from already resolved values, without going through any supplier.
     * Arguments are forwarded in the same order as the MainView constructor expects them.
     */
    public static MainView newInstance(SearchRowView searchRowView,
                                       ListStyle listStyle,
                                       Typography typography,
                                       t_2 drawables,
                                       DrugGroupsView drugGroupsView,
                                       Bookmarks bookmarks,
                                       Navigation navigation,
                                       AppTheme appTheme,
                                       Context context
                                       ) {
        return new MainView(searchRowView, listStyle, typography, drawables, drugGroupsView, bookmarks, navigation, appTheme, context);
    }
    
    @Override
    public MainView get() {
        // Suppliers are queried in field order on every call, so any side effects of resolving
        // them happen in that order each time.
        return newInstance(searchRowViewSupplier.get(), listStyleSupplier.get(), typographySupplier.get(),
                drawablesSupplier.get(), drugGroupsViewSupplier.get(), bookmarksSupplier.get(),
                navigationSupplier.get(), appThemeSupplier.get(), contextSupplier.get());
    }
}
