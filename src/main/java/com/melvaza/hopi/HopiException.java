package com.melvaza.hopi;

import java.util.ResourceBundle;

/**
 * Exception thrown by most methods in the API.
 */
public final class HopiException extends Exception {
    /**
     * Loaded once, when the class is initialized, using the default locale at that moment; later
     * changes to Locale.getDefault() do not change the messages. If the bundle cannot be found,
     * class initialization fails, so constructing this exception throws an Error instead.
     * "ERRNO_SUCCESS", "ERRNO_UNKNOWN" and every name in Msg must be keys in it.
     */
    static final ResourceBundle bundle = ResourceBundle.getBundle("com.melvaza.hopi.Messages");

    /**
     * Constant indicating that no error has occurred.
     */
    public static final int ERRNO_SUCCESS = 0;

    /**
     * Base of every error code: each ERRNO_ constant is this value plus its index in Msg. These
     * are compile-time constants, so callers compiled against them hold the literal values.
     * Changing the offset or any increment needs those callers recompiled, and the Msg order must
     * be kept in step.
     */
    public static final int ERRNO_OFFSET = 5000000;

    /**
     * Generic application error.
     */
    public static final int ERRNO_APPLICATION = ERRNO_OFFSET +
                                                1; // generic application error

    /**
     * Bad HOPI chunk size.
     */
    public static final int ERRNO_BAD_CHUNK_SIZE = ERRNO_OFFSET +
                                                   2; // bad hopi chunk size

    /**
     * Bad encoding.
     */
    public static final int ERRNO_BAD_ENCODE = ERRNO_OFFSET +
                                               3; // bad encoding

    /**
     * Bad decoding.
     */
    public static final int ERRNO_BAD_DECODE = ERRNO_OFFSET +
                                               4; //bad decoding

    /**
     * Invalid major device id.
     */
    public static final int ERRNO_BAD_MAJOR_DEVICE_ID = ERRNO_OFFSET +
                                                        5; //invalid major device id

    /**
     * Bad read.
     */
    public static final int ERRNO_BAD_READ = ERRNO_OFFSET +
                                             6; // bad read

    /**
     * Bad write.
     */
    public static final int ERRNO_BAD_WRITE = ERRNO_OFFSET +
                                              7; //bad write

    /**
     * Bad socket read.
     */
    public static final int ERRNO_BAD_SOCKET_READ = ERRNO_OFFSET +
                                                    8; // bad socket read

    /**
     * Bad socket write.
     */
    public static final int ERRNO_BAD_SOCKET_WRITE = ERRNO_OFFSET +
                                                     9; //bad socket write

    /**
     * Bad request.
     */
    public static final int ERRNO_BAD_REQUEST = ERRNO_OFFSET +
                                                10; //bad request

    /**
     * Mismatch of data version between client and server.
     */
    public static final int ERRNO_INCOMPATIBLE_DATA_VERSIONS = ERRNO_OFFSET +
                                                               11; // incompatible data versions

    /**
     * Client closed connection.
     */
    public static final int ERRNO_CLIENT_CLOSED_CONNECTION = ERRNO_OFFSET +
                                                             12; // client closed connection

    /**
     * Client could not connect to server.
     */
    public static final int ERRNO_CLIENT_CONNECT_FAILURE = ERRNO_OFFSET +
                                                           13; // client unable to connect

    /**
     * Client thinks data version of server is too high.
     */
    public static final int ERRNO_CLIENT_DATA_VERSION_TOO_HIGH = ERRNO_OFFSET +
                                                                 14; // data version too high

    /**
     * Client thinks data version of server is too low.
     */
    public static final int ERRNO_CLIENT_DATA_VERSION_TOO_LOW = ERRNO_OFFSET +
                                                                15; // data version too low

    /**
     * Client input call for device/func in wrong mode.
     */
    public static final int ERRNO_CLIENT_READ_IN_WRONG_IOMODE = ERRNO_OFFSET +
                                                                16; // client read call in wrong mode

    /**
     * Client input call on closed connection.
     */
    public static final int ERRNO_CLIENT_READ_ON_CLOSED_CONNECTION = ERRNO_OFFSET +
                                                                     17; // client read call on closed connection 

    /**
     * Client output call for device/func in wrong mode.
     */
    public static final int ERRNO_CLIENT_RECV_OUTSTREAM_SEQUENCE = ERRNO_OFFSET +
                                                                   18; // client recv_outstream call in wrong mode

    /**
     * Client waiting to read from server after closing input.
     */
    public static final int ERRNO_CLIENT_RECV_OUT_SEQUENCE = ERRNO_OFFSET +
                                                             19; // client recv_out sequencing error

    /**
     * Server loop instream ended before client finished sending.
     */
    public static final int ERRNO_CLIENT_SEND_INSTREAM_SEQUENCE = ERRNO_OFFSET +
                                                                  20; // client send_instream call in wrong mode

    /**
     * Client tried to send more input after finishing.
     */
    public static final int ERRNO_CLIENT_SEND_IN_SEQUENCE = ERRNO_OFFSET +
                                                            21; // client send_in sequencing error

    /**
     * Client stub called in wrong io mode.
     */
    public static final int ERRNO_CLIENT_STUB_CALLED_IN_WRONG_IOMODE = ERRNO_OFFSET +
                                                                       22; // client stub called in wrong mode

    /**
     * Client stub iomode implies different function.
     */
    public static final int ERRNO_CLIENT_STUB_IOMODE_IMPLIES_DIFFERENT_FUNC = ERRNO_OFFSET +
                                                                              23; // client stub may be wrong function

    /**
     * Client stub iomode implies expected function.
     */
    public static final int ERRNO_CLIENT_STUB_IOMODE_IMPLIES_EXPECTED_FUNC = ERRNO_OFFSET +
                                                                             24; // client stub may be right function 

    /**
     * Client stub iomode does not imply any function.
     */
    public static final int ERRNO_CLIENT_STUB_IOMODE_IMPLIES_NO_EXPECTED_FUNC = ERRNO_OFFSET +
                                                                                25; // client stub may be wrong function 

    /**
     * Client stub marshalling failed.
     */
    public static final int ERRNO_CLIENT_STUB_MARSHALL_FAILED = ERRNO_OFFSET +
                                                                26; // client stub failed marshalling

    /**
     * Client stub unmarshalling failed.
     */
    public static final int ERRNO_CLIENT_STUB_UNMARSHALL_FAILED = ERRNO_OFFSET +
                                                                  27; // client stub failed unmarshalling

    /**
     * Client output call for device/func in wrong mode.
     */
    public static final int ERRNO_CLIENT_WRITE_IN_WRONG_IOMODE = ERRNO_OFFSET +
                                                                 28; // client write call in wrong mode

    /**
     * Client output call on closed connection.
     */
    public static final int ERRNO_CLIENT_WRITE_ON_CLOSED_CONNECTION = ERRNO_OFFSET +
                                                                      29; // client write call on closed connection

    /**
     * Content length required.
     */
    public static final int ERRNO_CONTENT_LENGTH_REQUIRED = ERRNO_OFFSET +
                                                            30; // content length required

    /**
     * Could not connect to server.
     */
    public static final int ERRNO_COULD_NOT_CONNECT_TO_SERVER = ERRNO_OFFSET +
                                                                31; // could not connect to server

    /**
     * Server was changed after start.
     */
    public static final int ERRNO_DEVICE_ADDED_ON_STARTED_SERVER = ERRNO_OFFSET +
                                                                   32; // device added on started server

    /**
     * Encoding unknown.
     */
    public static final int ERRNO_ENCODING_UNKNOWN = ERRNO_OFFSET +
                                                     33; // encoding unknown

    /**
     * Encoding unsupported.
     */
    public static final int ERRNO_ENCODING_UNSUPPORTED = ERRNO_OFFSET +
                                                         34; // encoding unsupported

    /**
     * Entity too large.
     */
    public static final int ERRNO_ENTITY_TOO_LARGE = ERRNO_OFFSET +
                                                     35; // entity too large

    /**
     * Client used an asynchronous function send_in or send_instream when it was 
     * not expecting an outstream.
     */
    public static final int ERRNO_EXPECTED_OUTSTREAM = ERRNO_OFFSET +
                                                       36; // expected outstream

    /**
     * HTTP port changed.
     */
    public static final int ERRNO_HTTP_PORT_CHANGED = ERRNO_OFFSET +
                                                      37; // http port changed

    /**
     * Bad HTTP port.
     */
    public static final int ERRNO_HTTP_BAD_PORT = ERRNO_OFFSET +
                                                  38; // bad http port

    /**
     * Client failed to terminate an outstream properly.
     */
    public static final int ERRNO_IMPLICIT_OUTSTREAM_TERMINATION = ERRNO_OFFSET +
                                                                   39; // implicitly terminated outstream

    /**
     * Transport is not rfc2616-compliant.
     */
    public static final int ERRNO_INADEQUATE_HTTP_VERSION_USED = ERRNO_OFFSET +
                                                                 40; // bad http version used

    /**
     * Server app terminated the outstream before the instream ended.
     */
    public static final int ERRNO_INSTREAM_EXPECTED = ERRNO_OFFSET +
                                                      41; // INSTREAM expected

    /**
     * Server app terminated the outstream after the instream ended.
     */
    public static final int ERRNO_INSTREAM_NOT_EXPECTED = ERRNO_OFFSET +
                                                          42; // INSTREAM not expected

    /**
     * Malformed HTTP request.
     */
    public static final int ERRNO_MALFORMED_HOPI_STREAM = ERRNO_OFFSET +
                                                          43; // malformed HOPI stream

    /**
     * Malformed HTTP request (negative chunksize).
     */
    public static final int ERRNO_MALFORMED_HOPI_STREAM_NEG_CHUNK = ERRNO_OFFSET +
                                                                    44; // bad chunk size

    /**
     * Malformed HTTP request (headers).
     */
    public static final int ERRNO_MALFORMED_REQUEST = ERRNO_OFFSET +
                                                      45; // malformed request

    /**
     * Memory allocation failure.
     */
    public static final int ERRNO_MEM_ALLOCATION_FAILURE = ERRNO_OFFSET +
                                                           46; // memory allocation failure

    /**
     * Transport does not have Content-Length header.
     */
    public static final int ERRNO_MISSING_CHUNK_SIZE = ERRNO_OFFSET +
                                                       47; // missing chunk size

    /**
     * Nonblocking read failed.
     */
    public static final int ERRNO_NONBLOCKING_READ_FAILED = ERRNO_OFFSET +
                                                            48; // nonblocking read failed

    /**
     * No log implementation set in API.
     */
    public static final int ERRNO_NULL_LOG_IMPL = ERRNO_OFFSET +
                                                  49; // null log implementation

    /**
     * Client internals.
     */
    public static final int ERRNO_NULL_MAJOR_DEVICE_ID = ERRNO_OFFSET +
                                                         50; // null major device id

    /**
     * Missing function table.
     */
    public static final int ERRNO_NULL_STUB_FUNCTION_PTR = ERRNO_OFFSET +
                                                           51; // pointer to null stub function

    /**
     * Client ran synchronous function where it was not expecting an outstream.
     */
    public static final int ERRNO_OUTSTREAM_NOT_EXPECTED = ERRNO_OFFSET +
                                                           52; // unexpected outstream

    /**
     * Transport has limit on max headers.
     */
    public static final int ERRNO_PROFLIGATE_HEADERS = ERRNO_OFFSET +
                                                       53; // max number of headers exceeded

    /**
     * Host name too long.
     */
    public static final int ERRNO_REMOTE_HOST_NAME_TOO_LONG = ERRNO_OFFSET +
                                                              54; // remote host name too long

    /**
     * Request time out.
     */
    public static final int ERRNO_REQUEST_TIME_OUT = ERRNO_OFFSET +
                                                     55; // request time out

    /**
     * Client attempted to set the TCP Nodelay option and got an error.
     */
    public static final int ERRNO_CLIENT_UNABLE_TO_SET_TCP_NODELAY = ERRNO_OFFSET +
                                                                     56; // TCP nodelay issue

    /**
     * Server attempted to set the TCP Nodelay option and got an error.
     */
    public static final int ERRNO_SERVER_UNABLE_TO_SET_TCP_NODELAY = ERRNO_OFFSET +
                                                                     57; // TCP nodelay issue

    /**
     * Response time out.
     */
    public static final int ERRNO_RESPONSE_TIME_OUT = ERRNO_OFFSET +
                                                      58; //response time out

    /**
     * Server closed connection.
     */
    public static final int ERRNO_SERVER_CLOSED_CONNECTION = ERRNO_OFFSET +
                                                             59; // server closed connection

    /**
     * Server input call for device/func in wrong mode.
     */
    public static final int ERRNO_SERVER_READ_IN_WRONG_IOMODE = ERRNO_OFFSET +
                                                                60; // server read call in wrong mode

    /**
     * Server input call on closed connection.
     */
    public static final int ERRNO_SERVER_READ_ON_CLOSED_CONNECTION = ERRNO_OFFSET +
                                                                     61; // server read call on closed connection

    /**
     * Server recv_args called in wrong mode.
     */
    public static final int ERRNO_SERVER_RECV_ARGS_CALLED_IN_WRONG_IOMODE = ERRNO_OFFSET +
                                                                            62; // server recv_arg call in wrong mode

    /**
     * Server send_args called in wrong mode.
     */
    public static final int ERRNO_SERVER_SEND_ARGS_CALLED_IN_WRONG_IOMODE = ERRNO_OFFSET +
                                                                            63; // server send_arg call in wrong mode

    /**
     * Server send_done called in wrong mode.
     */
    public static final int ERRNO_SERVER_SEND_DONE_CALLED_IN_WRONG_IOMODE = ERRNO_OFFSET +
                                                                            64; // server sendx call in wrong mode

    /**
     * Server stub marshalling failed.
     */
    public static final int ERRNO_SERVER_STUB_MARSHALL_FAILED = ERRNO_OFFSET +
                                                                65; // server stub failed marshalling

    /**
     * Server output call for device/func in wrong mode.
     */
    public static final int ERRNO_SERVER_WRITE_IN_WRONG_IOMODE = ERRNO_OFFSET +
                                                                 66; // server write call in wrong mode

    /**
     * Server output call on closed connection.
     */
    public static final int ERRNO_SERVER_WRITE_ON_CLOSED_CONNECTION = ERRNO_OFFSET +
                                                                      67; // server write call on closed connection

    /**
     * Socket initialization failed.
     */
    public static final int ERRNO_SOCKET_INIT_FAILURE = ERRNO_OFFSET +
                                                        68; // socket initialization failed

    /**
     * Time out.
     */
    public static final int ERRNO_TIMEOUT = ERRNO_OFFSET +
                                            69; // generic time out

    /**
     * Timeout initialization failed.
     */
    public static final int ERRNO_TIMEOUT_INIT_FAILURE = ERRNO_OFFSET +
                                                         70; //timeout init failed

    /**
     * Too many major devices registered.
     */
    public static final int ERRNO_TOO_MANY_MAJOR_DEVICES = ERRNO_OFFSET +
                                                           71; // too many major devices

    /**
     * Client setting up transport for a second time.
     */
    public static final int ERRNO_TRANSPORT_ALREADY_SET = ERRNO_OFFSET +
                                                          72; // transport already set

    /**
     * Transport does not support KeepAlive.
     */
    public static final int ERRNO_TRANSPORT_CAN_NOT_DO_KEEPALIVE = ERRNO_OFFSET +
                                                                   73; // this transport can not do keep alive

    /**
     * Transport uses invalid port number.
     */
    public static final int ERRNO_TRANSPORT_INVALID_TCP_PORT = ERRNO_OFFSET +
                                                               74; // invalid TCP port 

    /**
     * Transport not specified IP address.
     */
    public static final int ERRNO_TRANSPORT_NOT_FOR_REMOTE_HOSTS = ERRNO_OFFSET +
                                                                   75; // transport not for use with different hosts 

    /**
     * Transport not specified port.
     */
    public static final int ERRNO_TRANSPORT_NOT_FOR_REMOTE_PORTS = ERRNO_OFFSET +
                                                                   76; // transport not for use with various ports

    /**
     * Unknown transport.
     */
    public static final int ERRNO_TRANSPORT_UNKNOWN = ERRNO_OFFSET +
                                                      77; // unknown transport

    /**
     * Unsupported transport.
     */
    public static final int ERRNO_TRANSPORT_UNSUPPORTED = ERRNO_OFFSET +
                                                          78; // unsupported transport

    /**
     * Unexpected EOF.
     */
    public static final int ERRNO_UNEXPECTED_EOF = ERRNO_OFFSET +
                                                   79; // unexpected EOF

    /**
     * Unexpected null outstream.
     */
    public static final int ERRNO_UNEXPECTED_NULL_OUTSTREAM = ERRNO_OFFSET +
                                                              80; // unexpected null outstream

    /**
     * Unimplemented feature.
     */
    public static final int ERRNO_UNIMPLEMENTED_FEATURE = ERRNO_OFFSET +
                                                          81; // unimplemented feature

    /**
     * Transport supports only HTTP POST.
     */
    public static final int ERRNO_UNIMPLEMENTED_HTTP_METHOD = ERRNO_OFFSET +
                                                              82; // unimplemented HTTP method 

    /**
     * Unimplemented transport.
     */
    public static final int ERRNO_UNIMPLEMENTED_PROTOCOL = ERRNO_OFFSET +
                                                           83; // unimplemented protocol

    /**
     * Transport used uninitialized value.
     */
    public static final int ERRNO_UNINITIALIZED_RETURN_VALUE = ERRNO_OFFSET +
                                                               84; // uninitialized return value

    /**
     * Server came from different application.
     */
    public static final int ERRNO_UNKNOWN_DEVICE_FUNC_TUPLE = ERRNO_OFFSET +
                                                              85; // device func tuple is unknown  

    /**
     * V_ELEMENT upper limit exceeded.
     */
    public static final int ERRNO_VELEM_LIMIT_EXCEEDED = ERRNO_OFFSET +
                                                         86; // velement limit exceeded

    /**
     * Application is setting a bad value for V_ELEMENT.
     */
    public static final int ERRNO_VELEM_GREATER_THAN_VARRAY = ERRNO_OFFSET +
                                                              87; // velement is greater than varray size 

    /**
     * vtext length upper limit exceeded.
     */
    public static final int ERRNO_VTEXT_LIMIT_EXCEEDED = ERRNO_OFFSET +
                                                         88; // vtext length limit exceeded

    /**
     * Transcoding failed.
     */
    public static final int ERRNO_TRANSCODING_FAILURE = ERRNO_OFFSET +
                                                        89; // transcoding failure

    /**
     * HTTPS initialization failed.
     */
    public static final int ERRNO_HTTPS_INIT_FAILURE = ERRNO_OFFSET +
                                                       90; // https initialization failure

    /**
     * HTTPS init succeeded but cannot be used.
     */
    public static final int ERRNO_USE_HTTPS_FAILURE = ERRNO_OFFSET +
                                                      91; // https use failure

    /**
     * No peer certificate.
     */
    public static final int ERRNO_NO_PEER_CERT = ERRNO_OFFSET +
                                                 92; //no peer certificate

    /**
     * No valid certificate chain.
     */
    public static final int ERRNO_NO_VALID_CERT_AVAILABLE = ERRNO_OFFSET +
                                                            93; //no valid peer certificate is available

    /**
     * No valid certificate revocation list.
     */
    public static final int ERRNO_MISSING_CERT_REVOCATION_LIST = ERRNO_OFFSET +
                                                                 94; //no valid certificate revocation list

    /**
     * Unacceptable peer certificate.
     */
    public static final int ERRNO_CERT_UNACCEPTABLE = ERRNO_OFFSET +
                                                      95; // unacceptable certificate

    /**
     * Certificate key not found.
     */
    public static final int ERRNO_CERT_KEY_UNAVAILABLE = ERRNO_OFFSET +
                                                         96; // certificate key not found

    /**
     * Unsupported certificate key length.
     */
    public static final int ERRNO_CERT_KEY_UNACCEPTABLE = ERRNO_OFFSET +
                                                          97; // certificate key unacceptable.

    /**
     * Unacceptable CA certificate.
     */
    public static final int ERRNO_CACERT_UNACCEPTABLE = ERRNO_OFFSET +
                                                        98; // unacceptable CA certificate

    /**
     * No CA certification chain.
     */
    public static final int ERRNO_NO_VALID_CACERT_AVAILABLE = ERRNO_OFFSET +
                                                              99; // no CA certification chain

    /**
     * Extra certificate diagnostic info.
     */
    public static final int ERRNO_EXTRA_CERT_DIAGNOSTIC_INFO = ERRNO_OFFSET +
                                                               100; // extra certificate diagnostic info

    /**
     * HTTP IP address changed.
     */
    public static final int ERRNO_HTTP_IP_ADDR_CHANGED = ERRNO_OFFSET +
                                                         101; // http ip address changed

    /**
     * HTTPS IP address changed.
     */
    public static final int ERRNO_HTTPS_IP_ADDR_CHANGED = ERRNO_OFFSET +
                                                          102; // https ip address changed

    /**
     * Bad IP address.
     */
    public static final int ERRNO_BAD_IP_ADDR = ERRNO_OFFSET +
                                                103;  // bad ip address

    /**
     * Invalid SSL cipher list
     */
    public static final int ERRNO_BAD_SSL_CIPHER_LIST = ERRNO_OFFSET +
                                                        104;  // bad ssl cipher list

    /**
     * Bad Diffie-Hellman algorithm parameter
     */
    public static final int ERRNO_BAD_DH_PARAM = ERRNO_OFFSET +
                                                 105;  // bad Diffie-Hellman algorithm parameter

    /**
     * Not Authorized
     */
    public static final int ERRNO_NOT_AUTHORIZED = ERRNO_OFFSET +
                                                   106;  // not authorized

    /**
     * Unknown error.
     */
    public static final int ERRNO_UNKNOWN = ERRNO_OFFSET + 1000;

    /**
     * Lookup table from error code to bundle key, indexed by id minus ERRNO_OFFSET. Position k
     * must hold the name of the constant equal to ERRNO_OFFSET + k. Index 0 holds "ERRNO_OFFSET"
     * only to keep that alignment: ERRNO_APPLICATION (5000001) sits at index 1 and
     * ERRNO_NOT_AUTHORIZED (5000106) at index 106, giving 107 entries. A new code must be appended
     * here at its own index and also added as a key in the Messages bundle. Inserting a name in
     * the middle would attach every later message to the wrong code. ERRNO_UNKNOWN (offset 1000)
     * is not listed. Its index falls past the end, so it reaches the ERRNO_UNKNOWN key through the
     * range check instead.
     */
    private static final String[] Msg = new String[]{
        "ERRNO_OFFSET",
        "ERRNO_APPLICATION",
        "ERRNO_BAD_CHUNK_SIZE",
        "ERRNO_BAD_ENCODE",
        "ERRNO_BAD_DECODE",
        "ERRNO_BAD_MAJOR_DEVICE_ID",
        "ERRNO_BAD_READ",
        "ERRNO_BAD_WRITE",
        "ERRNO_BAD_SOCKET_READ",
        "ERRNO_BAD_SOCKET_WRITE",
        "ERRNO_BAD_REQUEST",
        "ERRNO_INCOMPATIBLE_DATA_VERSIONS",
        "ERRNO_CLIENT_CLOSED_CONNECTION",
        "ERRNO_CLIENT_CONNECT_FAILURE",
        "ERRNO_CLIENT_DATA_VERSION_TOO_HIGH",
        "ERRNO_CLIENT_DATA_VERSION_TOO_LOW",
        "ERRNO_CLIENT_READ_IN_WRONG_IOMODE",
        "ERRNO_CLIENT_READ_ON_CLOSED_CONNECTION",
        "ERRNO_CLIENT_RECV_OUTSTREAM_SEQUENCE",
        "ERRNO_CLIENT_RECV_OUT_SEQUENCE",
        "ERRNO_CLIENT_SEND_INSTREAM_SEQUENCE",
        "ERRNO_CLIENT_SEND_IN_SEQUENCE",
        "ERRNO_CLIENT_STUB_CALLED_IN_WRONG_IOMODE",
        "ERRNO_CLIENT_STUB_IOMODE_IMPLIES_DIFFERENT_FUNC",
        "ERRNO_CLIENT_STUB_IOMODE_IMPLIES_EXPECTED_FUNC",
        "ERRNO_CLIENT_STUB_IOMODE_IMPLIES_NO_EXPECTED_FUNC",
        "ERRNO_CLIENT_STUB_MARSHALL_FAILED",
        "ERRNO_CLIENT_STUB_UNMARSHALL_FAILED",
        "ERRNO_CLIENT_WRITE_IN_WRONG_IOMODE",
        "ERRNO_CLIENT_WRITE_ON_CLOSED_CONNECTION",
        "ERRNO_CONTENT_LENGTH_REQUIRED",
        "ERRNO_COULD_NOT_CONNECT_TO_SERVER",
        "ERRNO_DEVICE_ADDED_ON_STARTED_SERVER",
        "ERRNO_ENCODING_UNKNOWN",
        "ERRNO_ENCODING_UNSUPPORTED",
        "ERRNO_ENTITY_TOO_LARGE",
        "ERRNO_EXPECTED_OUTSTREAM",
        "ERRNO_HTTP_PORT_CHANGED",
        "ERRNO_HTTP_BAD_PORT",
        "ERRNO_IMPLICIT_OUTSTREAM_TERMINATION",
        "ERRNO_INADEQUATE_HTTP_VERSION_USED",
        "ERRNO_INSTREAM_EXPECTED",
        "ERRNO_INSTREAM_NOT_EXPECTED",
        "ERRNO_MALFORMED_HOPI_STREAM",
        "ERRNO_MALFORMED_HOPI_STREAM_NEG_CHUNK",
        "ERRNO_MALFORMED_REQUEST",
        "ERRNO_MEM_ALLOCATION_FAILURE",
        "ERRNO_MISSING_CHUNK_SIZE",
        "ERRNO_NONBLOCKING_READ_FAILED",
        "ERRNO_NULL_LOG_IMPL",
        "ERRNO_NULL_MAJOR_DEVICE_ID",
        "ERRNO_NULL_STUB_FUNCTION_PTR",
        "ERRNO_OUTSTREAM_NOT_EXPECTED",
        "ERRNO_PROFLIGATE_HEADERS",
        "ERRNO_REMOTE_HOST_NAME_TOO_LONG",
        "ERRNO_REQUEST_TIME_OUT",
        "ERRNO_CLIENT_UNABLE_TO_SET_TCP_NODELAY",
        "ERRNO_SERVER_UNABLE_TO_SET_TCP_NODELAY",
        "ERRNO_RESPONSE_TIME_OUT",
        "ERRNO_SERVER_CLOSED_CONNECTION",
        "ERRNO_SERVER_READ_IN_WRONG_IOMODE",
        "ERRNO_SERVER_READ_ON_CLOSED_CONNECTION",
        "ERRNO_SERVER_RECV_ARGS_CALLED_IN_WRONG_IOMODE",
        "ERRNO_SERVER_SEND_ARGS_CALLED_IN_WRONG_IOMODE",
        "ERRNO_SERVER_SEND_DONE_CALLED_IN_WRONG_IOMODE",
        "ERRNO_SERVER_STUB_MARSHALL_FAILED",
        "ERRNO_SERVER_WRITE_IN_WRONG_IOMODE",
        "ERRNO_SERVER_WRITE_ON_CLOSED_CONNECTION",
        "ERRNO_SOCKET_INIT_FAILURE",
        "ERRNO_TIMEOUT",
        "ERRNO_TIMEOUT_INIT_FAILURE",
        "ERRNO_TOO_MANY_MAJOR_DEVICES",
        "ERRNO_TRANSPORT_ALREADY_SET",
        "ERRNO_TRANSPORT_CAN_NOT_DO_KEEPALIVE",
        "ERRNO_TRANSPORT_INVALID_TCP_PORT",
        "ERRNO_TRANSPORT_NOT_FOR_REMOTE_HOSTS",
        "ERRNO_TRANSPORT_NOT_FOR_REMOTE_PORTS",
        "ERRNO_TRANSPORT_UNKNOWN",
        "ERRNO_TRANSPORT_UNSUPPORTED",
        "ERRNO_UNEXPECTED_EOF",
        "ERRNO_UNEXPECTED_NULL_OUTSTREAM",
        "ERRNO_UNIMPLEMENTED_FEATURE",
        "ERRNO_UNIMPLEMENTED_HTTP_METHOD",
        "ERRNO_UNIMPLEMENTED_PROTOCOL",
        "ERRNO_UNINITIALIZED_RETURN_VALUE",
        "ERRNO_UNKNOWN_DEVICE_FUNC_TUPLE",
        "ERRNO_VELEM_LIMIT_EXCEEDED",
        "ERRNO_VELEM_GREATER_THAN_VARRAY",
        "ERRNO_VTEXT_LIMIT_EXCEEDED",
        "ERRNO_TRANSCODING_FAILURE",
        "ERRNO_HTTPS_INIT_FAILURE",
        "ERRNO_USE_HTTPS_FAILURE",
        "ERRNO_NO_PEER_CERT",
        "ERRNO_NO_VALID_CERT_AVAILABLE",
        "ERRNO_MISSING_CERT_REVOCATION_LIST",
        "ERRNO_CERT_UNACCEPTABLE",
        "ERRNO_CERT_KEY_UNAVAILABLE",
        "ERRNO_CERT_KEY_UNACCEPTABLE",
        "ERRNO_CACERT_UNACCEPTABLE",
        "ERRNO_NO_VALID_CACERT_AVAILABLE",
        "ERRNO_EXTRA_CERT_DIAGNOSTIC_INFO",
        "ERRNO_HTTP_IP_ADDR_CHANGED",
        "ERRNO_HTTPS_IP_ADDR_CHANGED",
        "ERRNO_BAD_IP_ADDR",
        "ERRNO_BAD_SSL_CIPHER_LIST",
        "ERRNO_BAD_DH_PARAM",
        "ERRNO_NOT_AUTHORIZED"
    };

    /**
     * Starts as ERRNO_SUCCESS, so the no-argument constructor yields the success message. The
     * field is package-private and not final, so code in com.melvaza.hopi can change the id
     * after construction, which changes the message as well.
     */
    int id_ = ERRNO_SUCCESS;

    /**
     * Constructs an exception whose getId value is
     * ERRNO_SUCCESS.
     */
    public HopiException() {}

    /**
     * Constructs an exception whose getId method will return id.
     *
     * @param id the id of this exception.
     */
    public HopiException(int id) {
        // The id is stored unchecked and any int is accepted. A value that is not a listed code
        // only shows up as the generic unknown message from getMessage.
        id_ = id;
    }

    /**
     * Constructs an exception whose getId method will return id,
     * and wraps another exception.
     *
     * @param id the id of this exception.
     * @param cause the exception we are wrapping.
     */
    public HopiException(int id, Throwable cause) {
        // Must be the first statement in the constructor. Throwable keeps cause.toString() as its
        // detail message here, but getMessage is overridden and never reads it. The wrapped
        // exception's text is therefore visible only through getCause and the printed stack trace.
        super(cause);
        id_ = id;
    }

    /**
     * Returns a String describing this exception.
     * The behaviour of this method is specified by the java.lang.Throwable class.
     *
     * @see java.lang.Throwable#getMessage
     */
    public String getMessage() {
        // Success is checked before the offset arithmetic. Otherwise 0 minus ERRNO_OFFSET would
        // give -5000000, and the range check would report it as unknown.
        if (id_ == ERRNO_SUCCESS) {
            return bundle.getString("ERRNO_SUCCESS");
        }

        // Turns the public code into a table index. For example, ERRNO_CLIENT_CONNECT_FAILURE is
        // 5000013, which gives index 13 and the key "ERRNO_CLIENT_CONNECT_FAILURE". The
        // subtraction is int arithmetic and can wrap: an id of Integer.MIN_VALUE gives 2142483648,
        // which the range check below still rejects.
        int id = id_ - ERRNO_OFFSET;
        // Some ids are not listed codes, such as negative ids, small ids like 5 (index -4999995)
        // and ERRNO_UNKNOWN itself. They all fall back to the generic unknown message instead of
        // throwing ArrayIndexOutOfBoundsException.
        if ((id < 0) || (id >= Msg.length)) {
            return bundle.getString("ERRNO_UNKNOWN");
        } else {
            // Throws MissingResourceException if the name at this index has no entry in the
            // Messages bundle.
            return bundle.getString(Msg[id]);
        }
    }

    /**
     * Returns a localized String describing this exception. 
     * The behaviour of this method is specified by the java.lang.Throwable class.
     * 
     * @see #getMessage
     */
    public String getLocalizedMessage() {
        // Performs the same lookup as getMessage. The bundle is already chosen by locale, so both
        // methods return the same text, and any change to the lookup must be made in both.
        // Throwable.toString and printStackTrace go through this method, so logs show the bundle
        // text, not the wrapped cause's message.
        if (id_ == ERRNO_SUCCESS) {
            return bundle.getString("ERRNO_SUCCESS");
        }

        int id = id_ - ERRNO_OFFSET;
        if ((id < 0) || (id >= Msg.length)) {
            return bundle.getString("ERRNO_UNKNOWN");
        } else {
            return bundle.getString(Msg[id]);
        }
    }

    /**
     * Returns the id indicating the nature of this exception.
     *
     * @return the errno associated with this exception,
     * for example ERRNO_CLIENT_CONNECT_FAILURE.
     */
    public int getId() {
        // Returns the raw code, not the Msg index, so compare it with the ERRNO_ constants;
        // ERRNO_CLIENT_CONNECT_FAILURE, for example, is 5000013.
        return id_;
    }
}
