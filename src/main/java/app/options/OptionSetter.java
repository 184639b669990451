package app.options;

/**
 * Every setter returns an OptionSetter so calls can be chained.
 */
public interface OptionSetter {

  OptionSetter set(Option key, Object value);

  OptionSetter setInt(Option key, int value);

  OptionSetter setLong(Option key, long value);

  OptionSetter setBoolean(Option key, boolean value);
}
