package com.melvaza.hopi;

/** holder class, used as "out" and "inout" arguments to remote method.
 */

public final class StringScalar
{
  public String value;
  public StringScalar()
    {
    }
  public StringScalar(String x)
    {
      value = x;
    }
}
