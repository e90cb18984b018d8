package unnamed;

/**
 * A property invoker carries out getter/setter invocations for a binding.
 */
public interface PropertyInvoker
{
  /**
   * Invokes the getter on the value, implementation specific, but
   * must return a valid value or null.
   *
   * @param request with value providing the getter context.
   *
   * @return the value obtained via getter or null.
   */
  String invokeGetter(Message request);

  /**
   * Invokes a setter on the value, implementation specific.
   *
   * @param request with value providing the setter context.
   * @param values the values to set
   */
  void invokeSetter(Message request, String[] values);
}
