package com.melvaza.hopi;

/** holder class, used as "out" and "inout" arguments to remote method.
 */

public final class StringVarray
{
  public String[] value;
  public StringVarray()
    {
    }
  public StringVarray(String[] x)
    {
      value = x;
    }
}
