package com.melvaza.hopi;

/**
  Holds information about an HTTP message header, and slots for entity
  information on HTTP body content.

  @see HopiContext
*/
public final class HopiRequestIPCinfo {
  /**
   * the number of bytes in this requests message body
   */
  public int content_length = 0;					 // number of bytes in the message body

  /**
   * the byte offset of where the body begins
   */
  public int entity_offset;

  /**
   * the timeout requested in the message
   */
  public int timeout_pragma;

  /**
   * the requested encoding type for the data transmission
   */
  public int encoding;										 // requesting encoding type

  /**
   * the data version of the request
   */
  public int data_version;								 // data version the request is from

  /**
   * the largest data version this request can support
   */
  public int max_data_version;						 // max data version this request can support

  /**
   * the API major version number
   */
  public int major_api_version;
  /**
   * the API minor version number
   */
  public int minor_api_version;

  /**
   * the major device id
   */
  public int major_device_id;

  /**
   * the minor device id
   */
  public int minor_device_id;

  /**
   * the integer value representing the function being executed
   */
  public int func_id;



  /**
   * if true, the http connection remains open for further 
   requests
   */
  public boolean  is_keep_alive;
  /**
   * if true, the HTTP message uses chunked transfer encoding
   */
  public boolean  is_chunked;
  /**
   * if true, the connection is closed after this message
   */
  public boolean  is_send_FIN;
};
