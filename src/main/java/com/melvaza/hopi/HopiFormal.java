package com.melvaza.hopi;

/**
  Provides the result of a Hopi API call.

  @see HopiSkel
  */
public interface HopiFormal {
  /**
    Hopi invokes this method on the server side to obtain
    the result of the entire API call.
    */
  public Object getReturnValObj();
}
