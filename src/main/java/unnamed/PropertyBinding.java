package unnamed;

import java.lang.reflect.InvocationTargetException;

/**
 * PropertyBinding links a target to a property of an owner. The binding holds
 * an invoker used for reading and writing the property, the getter and setter
 * markers, a mapping value and an index, and can be serialized into a string.
 */
public class PropertyBinding
{
  //Name of the target this binding applies to
  private String targetName;

  //Name of the owner of the property
  private String ownerName;

  //Invoker carrying out the getter and setter calls
  private PropertyInvoker invoker;

  //The getter and setter markers
  private String getter;
  private String setter;

  //The mapping value
  private String value;

  //The index to update with the mapping value
  private int index;

  /** Clears the link to default values */
  public void reset()
  {
    // Every field goes back to its unset value; deserialize relies on this so a failed parse
    // leaves no half-restored state.
    targetName = null;
    ownerName = null;
    invoker = null;
    getter = null;
    setter = null;
    value = null;
    index = 0;
  }

  /**
   * Configures the binding by setting target and methods.
   *
   * @param targetName is the name of the target
   * @param ownerName is the name of the owner of the properties
   * @param invoker is the property invoker
   * @param index is the index of the property to update with value
   * @param value is the matching value for mapping
   */
  public void configure(String targetName, String ownerName, PropertyInvoker invoker, int index, String value)
  {
    this.targetName = targetName;
    this.ownerName = ownerName;
    this.invoker = invoker;
    this.value = value;
    this.index = index;
    //These values are set to non empty strings
    setter = "set";
    getter = "get";
  }

  /** @return the index of the property to set */
  public int getIndex()
  {
    return index;
  }

  /** @param index is the set index */
  public void setIndex(int index)
  {
    this.index = index;
  }

  /** @return the name of the target */
  public String getTargetName()
  {
    return targetName;
  }

  /** @param targetName is the name of the target */
  public void setTargetName(String targetName)
  {
    this.targetName = targetName;
  }

  /** @return the name of the owner of the property */
  public String getOwnerName()
  {
    return ownerName;
  }

  /** @param ownerName is the name of the owner */
  public void setOwnerName(String ownerName)
  {
    this.ownerName = ownerName;
  }

  /** @return the getter marker */
  public String getGetter()
  {
    return getter;
  }

  /** @param getter is the getter marker */
  public void setGetter(String getter)
  {
    this.getter = getter;
  }

  /** @return the setter marker */
  public String getSetter()
  {
    return setter;
  }

  /** @param setter is the setter marker */
  public void setSetter(String setter)
  {
    this.setter = setter;
  }

  /** @return the property invoker */
  public PropertyInvoker getInvoker()
  {
    return invoker;
  }

  /** @param invoker is the property invoker that can be used for extracting the property */
  public void setInvoker(PropertyInvoker invoker)
  {
    this.invoker = invoker;
  }

  /** @return the mapping value for selection */
  public String getValue()
  {
    return value;
  }

  /**
   * Sets the mapping value.
   *
   * @param value sets the mapping value
   */
  public void setValue(String value)
  {
    this.value = value;
  }

  /**
   * Retrieves the mapped property through the invoker.
   *
   * @param request is the request
   *
   * @return the property found or null on failure
   *
   * @exception NoSuchMethodException failed finding getter method
   * @exception InvocationTargetException failed executing getter method
   * @exception IllegalAccessException failed accessing getter method
   */
  public String invokeGetter(Message request) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException
  {
    String propertyValue = null;
    try
    {
      // Any exception from the invoker, including a NullPointerException when no invoker is set,
      // is printed and becomes a null result. The checked exceptions in the signature therefore
      // never reach the caller from here.
      propertyValue = invoker.invokeGetter(request);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return propertyValue;
  }

  /**
   * Set a value using the invoker calling setter.
   *
   * @param request is the request
   * @param value is the value used for setting
   *
   * @exception NoSuchMethodException failed finding setter method
   * @exception InvocationTargetException failed executing setter method
   * @exception IllegalAccessException failed accessing setter method
   */
  public void invokeSetter(Message request, String value) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException
  {
    invokeSetter(request, new String[] {value});
  }

  /**
   * Set a value using the invoker calling setter.
   *
   * @param request is the request
   * @param value is the value used for setting
   * @param complement is the second value used for setting
   *
   * @exception NoSuchMethodException failed finding setter method
   * @exception InvocationTargetException failed executing setter method
   * @exception IllegalAccessException failed accessing setter method
   */
  public void invokeSetter(Message request, String value, String complement) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException
  {
    invokeSetter(request, new String[] {value, complement});
  }

  /**
   * Set a value using the invoker calling setter.
   *
   * @param request is the request
   * @param value is the value used for setting
   * @param complement is the second value used for setting
   * @param component is the third value used for setting
   *
   * @exception NoSuchMethodException failed finding setter method
   * @exception InvocationTargetException failed executing setter method
   * @exception IllegalAccessException failed accessing setter method
   */
  public void invokeSetter(Message request, String value, String complement, String component) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException
  {
    invokeSetter(request, new String[] {value, complement, component});
  }

  /**
   * Set values using the invoker calling setter.
   *
   * @param request is the request
   * @param values is the value used for setting
   *
   * @exception NoSuchMethodException failed finding setter method
   * @exception InvocationTargetException failed executing setter method
   * @exception IllegalAccessException failed accessing setter method
   */
  public void invokeSetter(Message request, String[] values) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException
  {
    // Exceptions from the invoker propagate unchanged. The invoker must be set first, because
    // reset and a failed deserialize leave it null.
    invoker.invokeSetter(request, values);
  }

  /** @return the serialization of this binding */
  public String serialize()
  {
    // Format: length, 'H', text for the target and then the owner, a '0'/'1' getter flag, then a
    // setter flag. When the setter flag is '1', it is followed by the index as one char and the
    // value in length-H-text form. Example: target "ab", owner "xyz", both markers set, index 3,
    // value "v" gives "2Hab3Hxyz11" + (char)3 + "1Hv". targetName and ownerName must be non-null,
    // and value too when setter is set.
    StringBuffer s = new StringBuffer();
    s.append(targetName.length()).append("H").append(targetName);
    s.append(ownerName.length()).append("H").append(ownerName);
    if (getter != null)
    {
      s.append("1");
    }
    else
    {
      s.append("0");
    }
    if (setter != null)
    {
      s.append("1");
      // The index is stored as a single char, so only 0 to 65535 survives a round trip.
      s.append(new Character((char)index));
      s.append(value.length()).append("H").append(value);
    }
    else
    {
      s.append("0");
    }
    return s.toString();
  }

  /**
   * Restores the binding from a string made by {@link #serialize()}; on any
   * failure the binding is reset.
   *
   * @param source is the string containing the data
   */
  public void deserialize(String source)
  {
    try
    {
      // The first 'H' always ends the length digits, so names may themselves contain 'H'. This
      // local index shadows the field, which is written through this.index.
      int index = source.indexOf("H");
      int targetLength = new Integer(source.substring(0, index)).intValue();
      targetName = source.substring(index + 1, index + targetLength + 1);

      String temp = source.substring(index + targetLength + 1);
      index = temp.indexOf("H");
      int ownerLength = new Integer(temp.substring(0, index)).intValue();
      ownerName = temp.substring(index + 1, index + ownerLength + 1);

      temp = temp.substring(index + ownerLength + 1);

      if (temp.charAt(0) == '1')
      {
        // Only whether each marker was set is restored; its text becomes "void".
        getter = "void";
      }
      else
      {
        getter = null;
      }
      temp = temp.substring(1);

      if (temp.charAt(0) == '1')
      {
        setter = "void";
        // Reads back the char code that serialize wrote for the index.
        this.index = new Integer(temp.charAt(1)).intValue();
        temp = temp.substring(2);
        index = temp.indexOf("H");
        int valueLength = new Integer(temp.substring(0, index)).intValue();
        value = temp.substring(index + 1, index + valueLength + 1);

        temp = temp.substring(index + valueLength + 1);
      }
      else
      {
        setter = null;
        value = null;
        // -1 marks a binding without setter here, whereas reset uses 0.
        this.index = -1;
      }
    }
    catch (Exception e)
    {
      // Any parse error, such as a missing 'H' or a string that is too short, leaves the binding
      // fully reset.
      reset();
    }
  }
}
