package com.melvaza.hopi;

/** Hopi server context.
*/
public class HopiServerContext {
  ///////////////////////////////////////////////////////////////////////////
  // API
  ///////////////////////////////////////////////////////////////////////////

  /**
      @see HopiContext
  */
  public void setClientContext(HopiContext context) {
    client_context_ = context;
  }
  
  public HopiContext getClientContext() {
    return client_context_;
  }
  
  /** Returns the result of the API call from the formal.
  */
  public Object getReturnValObj() { return formal_.getReturnValObj(); }

  public void setHandshake(boolean tf) {
    is_handshake_ = tf;
  }
  
  public boolean getHandshake() {
    return is_handshake_;
  }
  
  
  public void setHopiFormal(HopiFormal formal) {
    formal_ = formal;
  }

  public HopiFormal getHopiFormal() { return formal_; }
    
  /**
      @see HopiSkel
  */
  public void setHopiSkel(HopiSkel skel) {
    skel_ = skel;
  }
  
  public HopiSkel getHopiSkel() { return skel_; }

  public void setIOstate(int state) {
    io_state_ = state;
  }
  
  public int getIOstate() {
    return io_state_;
  }
  
  public int getInputChunkCount() {
    return input_chunk_count_;
  }
  
  public void setOutputChunkCount(int n) { output_chunk_count_ = n; }

  ///////////////////////////////////////////////////////////////////////////
  // HopiContext low-level API server implementation functions.
  ///////////////////////////////////////////////////////////////////////////

  /**
      Receives the arguments through the skeleton. When streaming input,
      returns whether the input stream is still in progress.
  */
  public boolean recvArgs() {
    // Read before skel_.recv, which may change io_state_.
    boolean is_non_instreaming = (io_state_ == HopiContext.IOSTATE_IN);

    boolean result = skel_.recv(this);

    // Counted whether or not recv succeeded.
    input_chunk_count_++;
    // Without streaming, the skeleton's result is returned. While streaming, true means the state
    // is still INSTREAM after the call, and the result is ignored.
    return is_non_instreaming ? result : (io_state_ == HopiContext.IOSTATE_INSTREAM);
  }
  
  /**
      Sends the results through the skeleton.
  */
  public boolean sendArgs() {
        boolean result;

        // Only successful sends are counted.
        if (result=skel_.send(this)) output_chunk_count_++;
        return result;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Internal declarations, methods, data
  ///////////////////////////////////////////////////////////////////////////

  HopiContext client_context_;
  HopiFormal formal_;
  HopiSkel skel_;
  boolean is_handshake_;
  int io_state_;

  int input_chunk_count_ = 0;
  int output_chunk_count_ = 0;
};
