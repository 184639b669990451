package app.components;

import android.content.Context;

import w3.Component;
import w3.ComponentContainer;
import w3.Dependency;

public class ComponentFactories {

  /**
   * Adds a fixed name and value entry to the FlagEntry set.
   */
  public static Component<?> createFromSpec(String name, String value) {
    return Component.intoSet(FlagEntry.create(name, value), FlagEntry.class);
  }

  /**
   * The value is resolved lazily inside the factory, once the container can supply a Context.
   */
  public static Component<?> createWithContext(String name, Resolver<Context> valueResolver) {
    return Component.intoSetBuilder(FlagEntry.class)
        .add(Dependency.required(Context.class))
        .factory(c -> createInstance(name, valueResolver, c))
        .build();
  }

  private static FlagEntry createInstance(String name, Resolver resolver, ComponentContainer container) {
    return FlagEntry.create(name, resolver.resolve(container.get(Context.class)));
  }

  public interface Resolver<T> {
    String resolve(T value);
  }
}
