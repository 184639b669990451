package app.components;

import java.util.Iterator;
import java.util.Set;

import w3.Component;
import w3.ComponentContainer;
import w3.Dependency;

public class ComponentDescriber implements DebugInfo {
  private final String description;
  private final FlagRegistry config;

  /**
   * The description of the injected flags is built once here, so later changes to that set never
   * show up in it.
   */
  ComponentDescriber(Set<FlagEntry> flags, FlagRegistry config) {
    this.description = describeAll(flags);
    this.config = config;
  }

  public static Component<DebugInfo> getComponent() {
    return Component.builder(DebugInfo.class)
        .add(Dependency.setOf(FlagEntry.class))
        .factory(c -> create(c))
        .build();
  }

  private static DebugInfo create(ComponentContainer container) {
    return new ComponentDescriber(container.setOf(FlagEntry.class), FlagRegistry.defaults());
  }

  @Override
  public String getDescription() {
    // Registry flags are read again on every call; the separating space is added only when there
    // are any.
    if (config.getFlags().isEmpty()) {
      return description;
    }

    return description + " " + describeAll(config.getFlags());
  }

  /**
   * Joins entries as name/value pairs separated by single spaces, in set iteration order. For
   * example, a=1 and b=2 give "a/1 b/2". An empty set gives an empty string.
   */
  private static String describeAll(Set<FlagEntry> experiements) {
    StringBuilder builder = new StringBuilder();
    for (Iterator<FlagEntry> i = experiements.iterator(); i.hasNext(); ) {
      FlagEntry entry = i.next();
      builder.append(entry.getName());
      builder.append('/');
      builder.append(entry.getValue());
      if (i.hasNext()) {
        builder.append(' ');
      }
    }
    return builder.toString();
  }
}
