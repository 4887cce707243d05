package com.melvaza.hopi;

/** HTTP Message info

Information about a received HTTP message.
*/

public final class HopiMessageInfo {

  boolean is_request;
  boolean is_hopi_stream;
  boolean is_http_1_1;
  boolean recv_timed_out;


  int http_method;
  int total_msg_hdr_bytes;
  int msg_line_offset;
  int hdr_count;

  int [] hdr_line_offset = new int [73],
    hdr_hash_offset = new int [73];

  HopiRequestIPCinfo ipc = new HopiRequestIPCinfo();
  int vchunk_cursor = 0;
  /**
   * Counts the chunks read in the current output stream. HopiContext resets it on disconnect and
   * on each new response.
   */
  int vchunk_count = 0;
}; // HopiMessageInfo
