package provider;

import client.Client;
import app.drugs.provider.DrugList;
import inject.Provider;
import options.Options;
import supply.ListSupplier;

/**
 * Provider that builds a new Presenter on every get, reading each dependency from its supplier at
 * that moment rather than at construction.
 */
public final class PresenterFactory implements Provider<Presenter> {

	private final ListSupplier<Options> optionsProvider;
	private final ListSupplier<Client> clientProvider;
	private final ListSupplier<DrugList> settingsProvider;

	public PresenterFactory(
			final ListSupplier<Options> optionsProvider,
			final ListSupplier<Client> clientProvider,
			final ListSupplier<DrugList> settingsProvider
	) {
		this.optionsProvider = optionsProvider;
		this.clientProvider = clientProvider;
		this.settingsProvider = settingsProvider;
	}

	public static PresenterFactory create(
			final ListSupplier<Options> options,
			final ListSupplier<Client> clientProvider,
			final ListSupplier<DrugList> settingsProvider
	) {
		return new PresenterFactory(options, clientProvider, settingsProvider);
	}

	/**
	 * Direct construction path for callers that already hold the three dependencies and have no
	 * suppliers.
	 */
	public static Presenter newInstance(final Options options, final Client client, final DrugList settings) {
		return new Presenter(options, client, settings);
	}

	@Override
	public Presenter get() {
		return newInstance(optionsProvider.get(), clientProvider.get(), settingsProvider.get());
	}
}
