package cloud.valnelix;

import data.ResourceProvider;
import data.Session;

import http.HttpClient;

import search.SearchRowView;

/**
 * Factory for Screen. Each get() builds a new Screen from the four providers held here.
 */
public final class ScreenProvider implements v9.c_2<Screen> {

    private final ha.a_2<SearchRowView> sourceProvider;
    private final ha.a_2<ResourceProvider> resourceProvider;
    private final ha.a_2<Session> repositoryProvider;
    private final ha.a_2<HttpClient> clientProvider;

    public ScreenProvider(ha.a_2<SearchRowView> sourceProvider,
                          ha.a_2<ResourceProvider> resourceProvider,
                          ha.a_2<Session> repositoryProvider,
                          ha.a_2<HttpClient> clientProvider) {
        this.sourceProvider = sourceProvider;
        this.resourceProvider = resourceProvider;
        this.repositoryProvider = repositoryProvider;
        this.clientProvider = clientProvider;
    }

    public static ScreenProvider create(ha.a_2<SearchRowView> sourceProvider,
                                        ha.a_2<ResourceProvider> resourceProvider,
                                        ha.a_2<Session> repositoryProvider,
                                        ha.a_2<HttpClient> clientProvider) {
        return new ScreenProvider(sourceProvider, resourceProvider, repositoryProvider, clientProvider);
    }

    /**
     * Builds a Screen directly from already resolved parts, without going through the providers.
     */
    public static Screen newInstance(SearchRowView source,
                                     ResourceProvider resourceProvider,
                                     ha.a_2<Session> repository,
                                     HttpClient okHttpClient) {
        return new Screen(source, resourceProvider, repository, okHttpClient);
    }

    @Override
    public Screen get() {
        // The Session provider is passed on as is rather than resolved, so no Session is obtained
        // here. The other three are fetched again on every call.
        return newInstance(
                sourceProvider.get(),
                resourceProvider.get(),
                repositoryProvider,
                clientProvider.get());
    }
}
