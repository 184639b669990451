/*
 * Fluent setters for a flag's name and enabled state, each returning the options for chaining.
 */
package app.options;

public interface FlagOptions {

  FlagOptions setName(String flag);

  FlagOptions setEnabled(boolean enabled);
}
