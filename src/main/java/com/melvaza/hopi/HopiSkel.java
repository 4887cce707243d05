package com.melvaza.hopi;

/**
  Internal interface for server-side Hopi skeleton functions.
*/
public interface HopiSkel {
  /**
    A Hopi Java server-side framework internal interface, not intended
    as a public Hopi method.
    */
  public boolean skel(HopiServerContext servercontext);
  /**
    A Hopi Java server-side framework internal interface, not intended
    as a public Hopi method.
    */
  public boolean recv(HopiServerContext servercontext);
  /**
    A Hopi Java server-side framework internal interface, not intended
    as a public Hopi method.
    */
  public boolean send(HopiServerContext servercontext);
  /**
    A Hopi Java server-side framework internal interface, not intended
    as a public Hopi method.
    */
    public void init();
};
