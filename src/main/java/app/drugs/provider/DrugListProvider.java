package app.drugs.provider;

import java.util.List;

import di.Provider;
import inject.ListSupplier;

/**
 * Supplies a DrugList that wraps whatever list the supplier returns. Each get() asks the supplier
 * again and builds a new DrugList.
 */
public final class DrugListProvider implements Provider<DrugList> {
    private final ListSupplier<List<? extends DrugItem>> listSource;

    public DrugListProvider(ListSupplier<List<? extends DrugItem>> listSource) {
        this.listSource = listSource;
    }

    public static DrugListProvider create(ListSupplier<List<? extends DrugItem>> listSource) {
        return new DrugListProvider(listSource);
    }

    public static DrugList wrap(List<? extends DrugItem> list) {
        return new DrugList(list);
    }

    @Override
    public DrugList get() {
        return wrap(this.listSource.get());
    }
}
