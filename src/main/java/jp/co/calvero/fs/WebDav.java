/*
 * Runs two independent pieces of WebDAV code. The static part exposes a local directory over HTTP
 * on one port: a TCP listener answers OPTIONS, GET (with byte ranges and HTML directory pages) and
 * PROPFIND, and a UDP listener on the same port answers and records broadcast discovery packets.
 * The instance part is a blocking WebDAV client for one base URL, with Basic or Digest
 * authentication. Each client request runs on a worker thread while the caller waits on a
 * semaphore. Directory listings are cached in m_files, and write operations call invalidate before
 * the request and reparse after success to refresh the cached listing.
 */
package jp.co.calvero.fs;

import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.calvero.io.File;
import jp.co.calvero.io.FileInputStream;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;

public class WebDav {

	/**
	 * Writes an info-level entry to the Android log under the tag "WebDav".
	 */
	private static void log(String text) {
		Log.i("WebDav", text);
	}

	/**
	 * Holds the entries of the directory named by m_filesPath. parse refetches them only when
	 * asked for a different path or when the cache is empty, and an empty array is also cached
	 * after a failed fetch.
	 */
	private WebFile[]   m_files	      		= null;
	private String      m_filesPath 		= null;
	/**
	 * Holds the path that was listed before invalidate ran, so reparse re-lists that same
	 * directory after a successful write.
	 */
	private String      m_reparsePath		= null;
	/**
	 * Holds the answer of isLocalHost, which is computed once; m_localChecked marks it valid even
	 * when the lookup threw.
	 */
	private boolean     m_local				= false;
	private boolean     m_localChecked		= false;
	/**
	 * The server base URL. During a wildcard scan init overwrites it with each candidate address,
	 * keeps the one that answered, and restores the starred form when none did.
	 */
	private URL         m_url				= null;
	/**
	 * When false, isPingable(true) skips the system ping and treats the host as reachable.
	 */
	private boolean     m_doping			= false;
	private boolean     m_pingable         = false;
	/**
	 * Set to true when a PROPFIND answers 207 Multi-Status, and set to false when a request times
	 * out; isWebdav returns it.
	 */
	private boolean     m_webdav			= false;
    /**
     * True only while init is probing, so parse uses 250 ms timeouts for plain HTTP instead of the
     * usual 10 s connect timeout.
     */
    private boolean		m_searching			= false;
	/**
	 * When true, the next isWebdav or list call runs init again. The constructor and reinit set
	 * it.
	 */
	private boolean     m_search            = false;
	/**
	 * Set by cancel and checked by each worker loop at the start of every attempt. Each worker
	 * clears it when it finishes, so a cancel affects only the operation that is running.
	 */
	private boolean		m_canceled			= false;
    /**
     * Keeps the wildcard address scan in init going; cancel clears it to stop the scan after the
     * current candidate.
     */
    private boolean     m_ipsearch          = false;

	/**
	 * One-permit semaphore that makes init run for one caller at a time among the constructor,
	 * isWebdav and list.
	 */
	private Semaphore   m_sem				= null;
	private URLConnection m_conn			= null;
	/**
	 * The running ping process, kept so cancel can destroy it; ping resets it to null afterwards.
	 */
	private Process     m_proc				= null;
	/**
	 * The last WWW-Authenticate header value. Its leading word picks Basic or Digest, and the
	 * Digest fields are read out of it.
	 */
	private String      m_auth				= null;
	/**
	 * Digest nonce count. checkForAuthentication resets it and addAutherization increments it
	 * before each request.
	 */
	private int			m_nc				= 0;

	/**
	 * The discovery request payload. The reply payload is the same text in lower case, so both
	 * have the same length, and a packet matches only when its length and bytes equal one of them
	 * exactly.
	 */
	private static  String  g_service_tag       = "MLFS WEB FILE SERVICE";
	private static  int     g_service_tag_len   = g_service_tag.length();
	private static  String  g_service_rpl       = g_service_tag.toLowerCase();
	private static  int     g_service_rpl_len   = g_service_rpl.length();
	/**
	 * The port used for both the TCP and UDP listeners and as the discovery target. startExpose
	 * overwrites it, and the two-argument startExpose passes the default below.
	 */
	private static  int     g_service_port      = 8000;
	private static  int		g_service_port_defualt = 8000;
	/**
	 * Maps lower-case file extensions to the Content-Type that getMime returns for GET responses
	 * and PROPFIND entries.
	 */
	private static  HashMap<String, String> g_ext2mime = new HashMap<String, String>() {
		{
			put( "c",     "text/plain" );
			put( "h",     "text/plain" );
			put( "cpp",   "text/plain" );
			put( "hpp",   "text/plain" );
			put( "asm",   "text/plain" );
			put( "inc",   "text/plain" );
			put( "lst",   "text/plain" );
			put( "txt",   "text/plain" );
			put( "html",  "text/html"  );
			put( "htm",   "text/html"  );
			put( "xml",   "text/xml"   );
			put( "js",    "text/javascript"   );
			put( "vbs",   "text/vbscript"     );
			put( "css",   "text/css"          );
			put( "cgi",   "application/x-httpd-cgi"    );
			put( "pdf",   "application/pdf"            );
			put( "doc",   "application/msword"         );
			put( "docx",  "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
			put( "xls",   "application/vnd.ms-excel"   );
			put( "xlsx",  "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"    );
			put( "gz",    "application/x-gzip"         );
			put( "lzh",   "application/x-lzh"          );
			put( "lha",   "application/x-lzh"          );
			put( "tar",   "application/x-tar"          );
			put( "tgz",   "application/x-tar"          );
			put( "zip",   "application/zip"            );
			put( "bmp",   "image/bmp"                  );
			put( "tif",   "image/tiff"                 );
			put( "gif",   "image/gif"                  );
			put( "jpg",   "image/jpeg"                 );
			put( "jpeg",  "image/jpeg"                 );
			put( "png",   "image/png"                  );
			put( "3gpp",  "video/3gp"                  );
			put( "mpe",   "video/mpeg"                 );
			put( "mpg",   "video/mpeg"                 );
			put( "mpeg",  "video/mpeg"                 );
			put( "mp4",   "video/mp4"                  );
			put( "ogv",   "video/ogg"                  );
			put( "webm",  "video/webm"                 );
			put( "mov",   "video/quicktime"            );
			put( "qt",    "video/quicktime"            );
			put( "avi",   "video/x-msvideo"            );
			put( "wmv",   "video/x-ms-wmv"             );
			put( "rv",    "video/vnd.rn-realvideo"     );
			put( "mp3",   "audio/mpeg"                 );
			put( "mp2",   "audio/mpeg"                 );
			put( "m4a",   "audio/aac"                  );
			put( "ogg",   "audio/ogg"                  );
			put( "flac",  "audio/flac"                 );
			put( "ra",    "audio/vnd.rn-realaudio"     );
			put( "wma",   "video/x-ms-wma"             );
			put( "wav",   "audio/wav"                  );
		}
	};
	/**
	 * True from startExpose until stopExpose finishes; startExpose uses it to stop a previous
	 * exposure first.
	 */
	private static  boolean         g_started   = false;
	/**
	 * The listener loops check this only after a receive or accept returns. stopExpose therefore
	 * also closes the sockets so those blocking calls end.
	 */
	private static  boolean         g_stop      = false;
	private static  ServerSocket    g_server    = null;
	private static  DatagramSocket  g_sock      = null;
    /**
     * Addresses of peers that sent a discovery reply, without duplicates. The UDP listener fills
     * it and discover returns it. startExpose creates it, and discover calls clear on it, so an
     * exposure must have been started before discover is called.
     */
    private static  ArrayList<String> g_ipList  = null;
	/**
	 * Root of the served tree. Every request path is resolved under it, and hrefs are made by
	 * cutting its length off each file's absolute path, which assumes it is given in the same
	 * absolute form.
	 */
	private static  String          g_exposePath= null;
	/**
	 * Optional first path segment that every request must carry. null means no pin; startExpose
	 * turns an empty string into null.
	 */
	private static  String			g_pinCode	= null;
	/**
	 * A non-null listener thread makes startExpose skip creating that thread; stopExpose joins
	 * both threads and sets them to null.
	 */
	private static	Thread			g_udpThread = null;
	private static  Thread			g_tcpThread	= null;
	
	/**
	 * Looks up the text after the last dot in lower case, so "Photo.JPG" gives "image/jpeg". A
	 * name with no dot, such as the empty string used for directories, or an unknown extension
	 * gives "application/octet-stream".
	 */
	private static String getMime(String name) {
        String mime = null;
        int idx = name.lastIndexOf(".");
        if (idx != -1) {
        	mime = g_ext2mime.get(name.substring(idx+1).toLowerCase());
    	}
        if (mime == null || mime.length() == 0) {
        	mime = "application/octet-stream";	
        }
        return mime;
	}

	/**
	 * Replaces the five HTML-special characters with entities, so "a<b&c" becomes "a&lt;b&amp;c".
	 * It is used for names and titles in the directory pages.
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			switch (c) {
			case '&':  sb.append("&amp;");  break;
			case '<':  sb.append("&lt;");   break;
			case '>':  sb.append("&gt;");   break;
			case '"':  sb.append("&quot;"); break;
			case '\'': sb.append("&#39;");  break;
			default:   sb.append(c);        break;
			}
		}
		return sb.toString();
	}

	public static boolean isStarted() {
		return g_started;
	}
	
	public static String getExposePath() {
		return g_exposePath;
	}
	
	public static int getServicePort() {
		return g_service_port;
	}
			
	/**
	 * Starts the exposure on the default port.
	 */
	public static void startExpose(String exposePath, String pinCode) {
		startExpose(exposePath, pinCode, g_service_port_defualt);	
	}
	
	/**
	 * Stops any running exposure, then resets the shared state and starts the UDP discovery
	 * listener and the TCP request listener on the same port. Each accepted TCP connection is
	 * served on its own thread, and the connection is closed after one response.
	 */
	public static void startExpose(final String exposePath, final String pinCode, final int port) {
        if (g_started) {
        	stopExpose();
        }
        g_started   	= true;
        g_exposePath    = exposePath;
        g_pinCode		= pinCode;
        // An empty pin means no pin is checked.
        if (g_pinCode != null && g_pinCode.length() == 0) {
        	g_pinCode  = null;
        }
        g_service_port  = port;
        g_stop      = false;
        g_server    = null;
        g_sock      = null;
        g_ipList    = new ArrayList<String>();

        if (g_udpThread == null) {
	        g_udpThread = new Thread(new Runnable() {
	        	private DatagramSocket	m_sock  = null;
	        	private InetAddress		m_from  = null;
	            @Override
	            public void run() {
	                try {
	                    // Binds the discovery socket. A bind failure lands in the catch below, is
	                    // logged, and ends this thread.
	                    g_sock = new DatagramSocket( g_service_port );
	                    for (;;) {
	                        if (g_stop) break;
	
	                        byte[] bytes = new byte[4096];
	                        DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
	                        log("wait for receive UDP");
	                        // Blocks until a packet arrives. stopExpose closes g_sock, which makes
	                        // this throw and ends the loop through the catch.
	                        g_sock.receive(packet);
	
	                        // Broadcasts come back to the sender as well, so a packet whose source
	                        // matches any local interface address, compared as InetAddress
	                        // strings, is skipped.
	                        boolean myself = false;
	                        InetAddress from = packet.getAddress();
	                        log("from " + from.toString());
	                        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
	                        if (interfaces != null) {
		                        while (interfaces.hasMoreElements()) {
		                            NetworkInterface iface = interfaces.nextElement();
		                            Enumeration<InetAddress> addressList = iface.getInetAddresses();
		                            while (addressList.hasMoreElements()) {
		                                InetAddress dst =  addressList.nextElement();
		                                String ipaddr   = dst.toString();
		                                if (ipaddr.equals(from.toString())) {
		                                    myself = true;
		                                    break;
		                                }
		                            }
		                            if (myself) break;
		                        }
		                        if (myself) {
	                               	log("from myself");
	                               	continue;
		                        }
	                        }
	                        
	                        // A discovery request. The reply goes to the requester's address on
	                        // the service port rather than its source port, because the peer's own
	                        // listener on that port records replies. It is sent three times, 100
	                        // ms apart.
	                        if (packet.getLength()==g_service_tag_len
	                            && new String(packet.getData(), 0, g_service_tag_len).
	                            compareTo(g_service_tag) == 0) {
	                             byte[] barray = g_service_rpl.getBytes();
	                             DatagramPacket packet_dst = new DatagramPacket(barray, g_service_rpl_len, from, g_service_port);
	                             log("send back discover reply " + from.toString());
	                             for (int i=0; i<3; ++i) {
		                             g_sock.send(packet_dst);
		                             Thread.sleep(100);
	                             }
	                        } else
	                        if (packet.getLength()==g_service_rpl_len
                            && new String(packet.getData(), 0, g_service_rpl_len).
                            compareTo(g_service_rpl) == 0) {
	                            // A discovery reply is recorded once per address; the linear scan
	                            // keeps g_ipList free of duplicates.
	                            log("discover reply " + from.toString());
	                        	String ipaddr = from.getHostAddress();
	                        	boolean exist = false;
	                        	for (int i=0; i < g_ipList.size(); ++i) {
	                        		if (g_ipList.get(i).equals(ipaddr)) {
	                        			exist = true;
	                        			break;
	                        		}
	                        	}
	                        	if (!exist) {
	                        		g_ipList.add(ipaddr);
	                        	}
	                        }
	                    }
	                } catch (Exception e) {
	                    // Any exception, including the one from closing the socket in stopExpose,
	                    // ends the UDP listener.
	                    log("UDP Exception " + e.toString());
	                }
	            }
	        });
	        g_udpThread.start();
        }
        
        if (g_tcpThread == null) {
	        g_tcpThread = new Thread(new Runnable() {
	            // Strips every leading and trailing slash: "//a/b/" becomes "a/b", and "/" becomes
	            // the empty string. The input is returned unchanged when it has no such slashes.
	            private String trimSlash(String str) {
	                int len = str.length();
					if (len > 0) {
						int i = 0, j = len;	
						for ( ;i<j && str.charAt(i) ==  '/'; ++i) ;
						for ( ;j>i && str.charAt(j-1) == '/'; --j) ;
						if (j-i < len) str = str.substring(i, j);
					}
	                return str;
	            }
	
				@Override
	            public void run() {
	                try {
	                    // A bind failure on the TCP port is logged below and ends this listener.
	                    g_server = new ServerSocket( g_service_port );
	                    for (;;) {
	                        if (g_stop) break;
	                        
	                        log("wait for TCP accept");
	                        // Blocks for the next client. Closing g_server in stopExpose makes
	                        // this throw and ends the loop.
	                        final Socket sock = g_server.accept();
	                        log("accept "+sock.toString());
	                        new Thread(new Runnable() {
	                            @Override
	                            public void run() {
	                                try {
			                            // Reads request header lines. readLine returns an empty
			                            // string both for the blank line that ends the headers and
			                            // at end of stream, so either case ends this loop.
			                            ByteBufferedReader r = new ByteBufferedReader(sock.getInputStream());
	                                    String line = null;
	                                    ArrayList<String> lines = new ArrayList<String>();
	                                    while ((line=r.readLine()) != null) {
	                                    	if (line.equals("")) break;
	                                        log(line);
	                                        lines.add(line);
	                                    }
	                                    // A connection that sent no header lines gets no reply.
	                                    if (lines.isEmpty()) return;
	                                    
	                                    PrintStream out = new PrintStream(sock.getOutputStream());
	                                    
										String[] _line;
										// Splits the request line into method, target and version,
										// for example "GET /a.txt HTTP/1.1". A line with fewer
										// than three parts gets no reply.
										_line = lines.get(0).trim().split(" ");
										if (_line.length < 3) {
											return;
										}
	                                    String method = _line[0].trim().toLowerCase();
	                                    // URI.getPath returns the path with percent escapes
	                                    // decoded, so "/my%20file" becomes "/my file". A target
	                                    // that is not a valid URI throws URISyntaxException, which
	                                    // is caught at the end and printed.
	                                    String path   = (new URI(_line[1])).getPath();
	                                    // stat 0 means no status has been chosen yet. The other
	                                    // values stay -1 when the matching header is absent.
	                                    int    stat   = 0;
	                                    int    depth  = -1;
	                                    long   length = -1;
	                                    long   range1 = -1;
	                                    long   range2 = -1;
										// Each header is split on ':', so "Depth: 1" gives name
										// "Depth" and value "1", and "Depth: infinity" becomes
										// Integer.MAX_VALUE.
										for (int i=1; i<lines.size(); ++i) {
											line = lines.get(i).trim();
											_line = line.split(":");
											if (_line.length >= 2) try {
												if (_line[0].trim().equalsIgnoreCase("depth")) {
													depth = _line[1].trim().equalsIgnoreCase("infinity") ? Integer.MAX_VALUE : Integer.parseInt(_line[1].trim());
												} else
												if (_line[0].trim().equalsIgnoreCase("content-length")) {
													length = Long.parseLong(_line[1].trim());
												} else
												if (_line[0].trim().equalsIgnoreCase("range")) {
													// "bytes=100-199" sets range1=100 and range2=199.
													// "bytes=100-" sets only range1. "bytes=-500" sets
													// only range2=500, the suffix length.
													_line = _line[1].trim().split("=");
													if (_line.length >= 2) {
														if (_line[0].trim().equalsIgnoreCase("bytes")) {
															String spec = _line[1].trim();
															_line = spec.split("-");
															if (spec.startsWith("-")) {
																if (_line.length >=  2) {
																	range2 = Long.parseLong(_line[1].trim());
																}
															} else {
																if (_line.length >=  1) {
																	range1 = Long.parseLong(_line[0].trim());
																}
																if (_line.length >=  2) {
																	range2 = Long.parseLong(_line[1].trim());
																}
															}
														}
													}
												}
											} catch (NumberFormatException ee) {
												// A Depth that is no number stays -1, which PROPFIND
												// answers with 400. A Range that is no single range,
												// e.g. "bytes=0-1,5-6", is dropped: the whole file is
												// sent.
												range1 = range2 = -1;
											}
										}										
										// Trims the path of slashes and requires it to start with
										// the pin, then strips the pin. With pin "1234",
										// "/1234/docs/a.txt" becomes "/docs/a.txt", while
										// "/docs/a.txt" gets 404.
										if (g_pinCode != null) {
											path = trimSlash(path);
											if (!path.startsWith(g_pinCode)) {
												stat = 404;
											} else {
												path = path.substring(g_pinCode.length());												
											}
										}
										//	never serve anything outside the exposed directory
										if (stat == 0 && ("/" + path + "/").contains("/../")) {
											// Wrapping the path in slashes lets a ".." at the
											// start or end match as well: ".." becomes "/../".
											stat = 404;
										}
	
										// buf collects a generated body (directory page, XML or
										// error page), extra collects additional header lines, and
										// total becomes Content-Length. A non-null fin means the
										// body is streamed from a file instead of buf.
										StringBuilder buf   = new StringBuilder();
	                                    String      mime    = "text/html";
	                                    String[]    extra   = new String[]{};
	                                    long        total   = 0;
	                                    FileInputStream fin = null;
	                                    // This branch is empty because a pin or path failure
	                                    // already set the status; control goes straight to writing
	                                    // the response.
	                                    if (stat != 0) {
	                                    } else
	                                    if (method.equalsIgnoreCase("options")) {
	                                    	//	webdav methods supported.
	                                    	//	HTTP method options / get / propfind
	                                        stat = 200;
	                                        extra = new String[] {
	                                        	"DAV: 1",
	                                        	"Public: OPTIONS, GET, PROPFIND",
                                           		"Allow: OPTIONS"};
	                                    } else
	                                    if (method.equalsIgnoreCase("get")) {
	                                        // Resolves the decoded request path under the exposed
	                                        // root. A request for the root maps to the root
	                                        // directory itself.
	                                        File f = new File(new File(g_exposePath), path);
	                                        log("get file name = " + f.getAbsolutePath() );
	                                        if (f.exists() && f.isFile() ) {
	                                        	log("file transfer = " + f );
	                                        	stat = 200;
	                                        	mime  = getMime(f.getName());
	                                        	// total starts as the file length and is narrowed by
	                                        	// a Range header below.
	                                        	total = f.length();	                                        	
	                                            try {
	                                                fin = new FileInputStream( f );
	                                                // "bytes=-500" asks for the last 500 bytes (all of
	                                                // a shorter file): 9500 to 9999 of 10000.
	                                                if (range1 == -1 && range2 != -1) {
	                                                	range1 = Math.max(total - range2, 0);
	                                                	range2 = total - 1;
	                                                }
	                                                // range2 is an inclusive end offset, so total
	                                                // becomes the count up to and including it:
	                                                // range2=199 gives 200. An end at or past the file
	                                                // length, or a start at or past that end, gives
	                                                // 416 and the error page.
	                                                if (range2 != -1) {
	                                                	if (range2 < total) {
	                                                		total = range2 + 1;
	                                                	} else {
	                                                		stat = 416;	
	                                                	}
	                                                }
	                                                // A start at or beyond the computed end is
	                                                // unsatisfiable: "bytes=500-199" or "bytes=2000-" on
	                                                // a 1000-byte file gives 416. A start of 0 never
	                                                // triggers this check.
	                                                if (range1 > 0 && range1 >= total) stat = 416;
	                                                if (stat == 416) {
	                                                	fin.close();
	                                                	fin = null;
	                                                }
	                                                // Only a request that actually named a range becomes
	                                                // 206. "bytes=0-" leaves range1 at 0 and range2 at
	                                                // -1, so the whole file goes out as 200.
	                                                if (stat == 200) {
		                                                if (range2 != -1 || range1 > 0) {
		                                                    stat = 206;
			                                                // Worked case: "bytes=100-199" on a 1000-byte file
			                                                // gives total 200, the header "Content-Range: bytes
			                                                // 100-199/1000", a skip of 100, and total 100 bytes
			                                                // to send.
			                                                if (range1 != -1) {
																extra = new String[] {"Content-Range: bytes " + range1 +
																    "-" + (total-1) + "/" + f.length()};
																fin.skip(range1);
																total -= range1;
		                                                    } else {
		                                                    	extra = new String[] {"Content-Range: bytes 0-" + (total-1) + "/" + f.length()};
		                                                    }
		                                                }
	                                                }
	                                            } catch( FileNotFoundException  ee ) {
	                                                stat = 404;
	                                            } catch( IOException ee ) {
	                                                stat = 400;
	                                            }	                                    	
	                                        } else {
	                                        	// A directory gets an HTML page with one link per
	                                        	// entry. Directory names get a trailing slash, and
	                                        	// hrefs are URL-encoded and carry the pin prefix.
	                                        	if (f.isDirectory()) {
		                                        	stat = 200;
		                                        	mime = "text/html";
		                                        	log("return directory list = " + f );
		                                            buf.append("<html><head>");
													buf.append("<title>");
													buf.append(escapeHtml(f.getName()+"/"));
													buf.append("</title>");
													buf.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
		                                            buf.append("</head><body>");
		                                            if (!f.getAbsolutePath().equals(g_exposePath)) {
		                                            	// The "../" link points at the parent path relative
		                                            	// to the root; an empty result becomes "/". The link
		                                            	// is left out for the root itself.
		                                            	String up = getURLEncodedWithPinCode(f.getParentFile().getAbsolutePath().substring(g_exposePath.length()));
			                                            buf.append("<a href=\"" + (up.length() == 0 ? "/" : up) + "\">../</a><br>");		                                            	
		                                            }
		                                            // listFiles returns null for an unreadable
		                                            // directory, which yields a page with no entries.
		                                            File[] fs = f.listFiles();
		                                            if (fs != null) {
	                                                	for (File ff: fs) {
	                                                		String name = ff.getName() + (ff.isDirectory() ? "/" : "");
	                                                		String dir = getURLEncodedWithPinCode(ff.getAbsolutePath().substring(g_exposePath.length()));
		                                            		if (dir.length() == 0) dir = "/";
		                                                    buf.append("<a href=\"");
		                                                    buf.append(dir);
		                                                    buf.append("\">");
		                                                    buf.append(escapeHtml(name));
		                                                    buf.append("</a><br>");	                                            		
	                                                	}
		                                            }
		                                            buf.append("</body></html>");		                        
		                                 	    } else {
		                                    	    stat = 404;
		                                        }
	                                        }
	                                    } else
			                            if (method.equalsIgnoreCase("propfind")) {
			                            	//	webdav propfind
	                                        File f = new File(new File(g_exposePath), path);
			                                log("prpfind file name = " + f.getAbsolutePath() );
	                                        // PROPFIND needs a Depth header; without one, or with
	                                        // a value that is no number, the reply is 400. A 404
	                                        // stays in place unless getXmlResponse produces XML,
	                                        // and any exception it throws is swallowed with that
	                                        // 404 left.
	                                        if (depth == -1) {
	                                        	stat = 400;
	                                        } else {
	                                        	stat = 404;
			                                    try {
			                                    	String xmlfile = getXmlResponse(path, depth);
				                                    if (xmlfile != null) {
				                                    	stat = 207;
				                                    	mime  = "text/xml";	                                        	
				                                    	extra = new String[] { "DAV: 1" };
				                                    	buf.append(xmlfile);
				                                    }
			                                    } catch(Exception ee) {
			                                    }
			                                }
			                            }
			                            else {
			                                    // Every method other than OPTIONS, GET and PROPFIND
			                                    // is refused with 405.
			                                    stat = 405;
			                            }
		                                if (stat != 0) {
			                            	// Maps the numeric status to the text of the status
			                            	// line. Codes that are not listed get the 500 text.
			                            	String statText = null;
			                            	switch (stat) {
			                            	case 200: statText = "200 OK"; break;
			                            	case 201: statText = "201 Created"; break;
			                            	case 207: statText = "207 Multi-Status"; break;
			                            	case 206: statText = "206 Partial Content"; break;
			                            	case 400: statText = "400 Bad Request"; break;
			                            	case 404: statText = "404 File Not Found"; break;
			                            	case 405: statText = "405 Method Not Allowed"; break;
			                            	case 409: statText = "409 Conflict"; break;
			                            	case 411: statText = "411 Length Required"; break;
			                            	case 416: statText = "416 Range Not Satisfable"; break;
			                            	default:
			                            		statText = "500 Internal Server Error";
			                            		break;
			                            	}
				                            // Error statuses get a small HTML page as their body.
				                            // For 416 the file was closed above, so this page is
				                            // what gets sent.
				                            if (stat != 200 && stat != 206 && stat != 207) {
				                                buf.append("<html><head>");
												buf.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
				                            	buf.append("<title>");
				                            	buf.append(statText);
				                            	buf.append("</title>");
				                            	buf.append("</head><body>");
				                            	buf.append("<h1>");
				                            	buf.append(statText);
				                            	buf.append("</h1>");
				                            	buf.append("</body></html>");
				                            }
	
		                                    // File bodies are copied through a 1 MiB buffer.
		                                    // Generated bodies are encoded as UTF-8, and
		                                    // Content-Length becomes their byte count rather than
		                                    // their character count.
		                                    byte[] bb = null;
		                                    if (fin != null) {
		                                        bb = new byte[1024*1024];
		                                    } else {
		                                    	bb = buf.toString().getBytes("UTF-8");
		                                        total = bb.length;
		                                    }
		                                    // Formats the Date header in the HTTP date style, in
		                                    // English and in GMT.
		                                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		                                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		                                    // println ends each line with the platform line
		                                    // separator, which is a line feed on Android, so the
		                                    // explicit "\r" makes each header end in CRLF.
		                                    out.println("HTTP/1.1 " + statText + "\r");
		                                    out.println("Server: MLFS\r");
		                                    out.println("Date: " + sdf.format(new Date(System.currentTimeMillis())) + "\r");
		                                    out.println("Content-Type: " + mime + "\r");
		                                    out.println("Content-Length: " + total + "\r");
		                                    // The server handles one request per connection and
		                                    // closes the socket after the response.
		                                    out.println("Connection: close\r");
		                                    if (extra.length > 0) {
		                                    	for (String e: extra) out.println(e + "\r");
		                                    }
		                                    out.println("\r");
		                                    if (fin != null) {	                                    	
		                                        // Sends exactly total bytes. A read larger than what
		                                        // remains is clipped; for a 100-byte range a
		                                        // 1000-byte read sends only 100 bytes. The bytes are
		                                        // written in pieces of at most 2048, and the loop
		                                        // also stops early if the file ends.
		                                        while (total > 0) {
		                                            int l = fin.read(bb);
		                                            if (l <= 0) break;
		                                            if (l > total) l = (int) total;
		                                            int i = 0;
		                                            while (l > i) {
		                                            	int j = Math.min(l-i, 2048);
		                                                out.write(bb, i, j);
		                                                i += j;
		                                            }
		                                            total -= l;
		                                        }
		                                        fin.close();
		                                    } else {
		                                    	if (bb.length > 0) {
		                                    		out.write(bb);
		                                    	}
		                                    }
		                                }
	        							// Every path that reaches here closes the socket after
	        							// flushing the response.
	        							out.flush();
	        							out.close();
	        							sock.close();
	                                } catch (IOException ee) {
	                                } catch (URISyntaxException ee) {
	                    				ee.printStackTrace();
	                                }
	                            }
	                        }).start();
	                    }
	                } catch (Exception e) {
	                    // The accept loop ends on any exception, including the one raised when
	                    // stopExpose closes the server socket.
	                    log("TCP Exception " + e.toString());
	                }
	            }
	        });
	        g_tcpThread.start();
        }
        
    }
	
	/**
	 * Closes each socket before joining its thread, because the threads sit in receive and accept
	 * and would not otherwise see g_stop. Threads serving single connections are not joined.
	 * Exceptions are ignored, and all state is reset so a later startExpose creates new threads.
	 */
	public static void stopExpose() {
		g_stop = true;//	thread stop flag

        //	close server socket to break accept in thread
		try {
			if (g_sock != null) {
				g_sock.close();				
			}
			if (g_udpThread != null) g_udpThread.join();
			if (g_server != null) {
				g_server.close();
			}
			if (g_tcpThread != null) g_tcpThread.join();
		} catch (Exception e) {
		}

		g_sock = null;
		g_server = null;
		
		g_udpThread = null;
		g_tcpThread = null;
		
		g_started = false;
	}
	
	/**
	 * Broadcasts the discovery request three times, 100 ms apart, then releases the waiting caller
	 * 500 ms later, so a call blocks for about 800 ms. The replies are collected by the UDP
	 * listener of a running exposure, not by this method. A send failure releases the caller at
	 * once, and the addresses gathered so far are returned.
	 */
	public static String[] discover() {
		final Semaphore rsp = new Semaphore(0);
        g_ipList.clear();
        try {
	        new Thread(new Runnable() {
	            @Override
	            public void run() {
	                try {
	                    DatagramSocket sock = new DatagramSocket();
		                InetAddress dst = InetAddress.getByName("255.255.255.255");		                
		                byte[] barray = g_service_tag.getBytes();
		                DatagramPacket packet = new DatagramPacket(barray, barray.length, dst, g_service_port);
                        log("discover send packet");
                        for (int i=0; i<3; ++i) {
	                        sock.send(packet);
	                        Thread.sleep(100);
                        }
                        (new Timer(false)).schedule(new TimerTask() {
	                        @Override
	                        public void run() {
	                        	rsp.release();
	                        }
                        }, 500);
	                } catch (Exception e) {
	                	rsp.release();
	                    e.printStackTrace();
	                }
	            }
	        }).start();
        	rsp.acquire();
        } catch (InterruptedException e) {        	
        }
        return g_ipList.toArray(new String[0]);
	}
	
	/**
	 * URLEncoder performs form encoding, so its output is adjusted for use in a path. Slashes are
	 * restored, '*' and '-' are percent-encoded, and '+' (an encoded space) becomes %20. For
	 * example, "/my file-1.txt" becomes "/my%20file%2D1.txt".
	 */
	private static String getURLEncoded(String path) throws UnsupportedEncodingException {
		return URLEncoder.encode(path, "UTF-8").replace("%2F", "/").replace("*", "%2A").replace("-", "%2D").replace("+", "%20");
	}
	
	/**
	 * Puts the pin in front of an encoded path when one is set: with pin "1234", "/docs" becomes
	 * "/1234/docs", and the empty root path becomes "/1234/".
	 */
	private static String getURLEncodedWithPinCode(String path) throws UnsupportedEncodingException {
		String uri = getURLEncoded(path);
		if (g_pinCode != null) {
			return "/" + g_pinCode + (uri.startsWith("/") ? "" : "/") + uri;
		}
		return uri;
	}
	
	/**
	 * These constants match the dotted element paths built by parse. For example,
	 * ".multistatus.response.propstat.prop.displayname" minus the response prefix is
	 * "propstat.prop.displayname", and minus the prop prefix is "displayname".
	 */
	static final String webdav_namespace_uri = "DAV:";
	static final String webdav_xml_file   = ".multistatus.response";
	static final int    webdav_xml_file_length = webdav_xml_file.length();
	static final String webdav_xml_prefix = webdav_xml_file + ".";
	static final int    webdav_xml_prefix_length = webdav_xml_prefix.length();
	static final String webdav_xml_status = "propstat.status";
	static final int    webdav_xml_status_length = webdav_xml_status.length();
	static final String webdav_xml_prop   = "propstat.prop.";
	static final int    webdav_xml_prop_length = webdav_xml_prop.length();
	static final String xmlns_namespace_uri = "xmlns";	
	private static final boolean get_debug_xml = false;
	
	/**
	 * Wraps a namespace-aware DOM document whose root element carries the given name and
	 * namespace. Its helpers create child elements with the "D" prefix and optional text.
	 */
	static class WebDavDocument {
		public Document document = null;
		WebDavDocument(String tagname, String namespaceURI) throws Exception {	
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        factory.setNamespaceAware( true );
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        DOMImplementation impl = builder.getDOMImplementation();
			document = impl.createDocument(namespaceURI , tagname, null);
		}

		/**
		 * With a null name this returns the root element and gives it the prefix "D"; both callers
		 * here pass null. With a name it creates a new element and attaches a namespace attribute
		 * carrying the given URI.
		 */
		Element getElementNSPrefix(String name, String uri, String prefix) {
		   	Element root;
		   	if (name != null) {
		   		root = document.createElementNS( "xmlns", name );
		   	} else {
		   		root = document.getDocumentElement();
		   	}
		   	if (name != null) {
		    	Attr attr = document.createAttributeNS( "xmlns", prefix );
		    	attr.setPrefix("xmlins");
		    	attr.setValue(uri);
		    	root.setAttributeNodeNS( attr );
		   	}
			root.setPrefix("D");
			return root;
		}
		
		Element getElement(String tagName, String text, String prefix) {
		  	// Creates each child in the namespace "xmlns" with the given prefix. The serializer
		  	// then writes single-letter declarations bound to "xmlns", which the regular
		  	// expressions in getXmlResponse and getXmlPropertyUpdate remove.
		  	Element child = document.createElementNS( "xmlns", tagName );
		  	child.setPrefix(prefix);
		  	if (text != null) {
				child.appendChild(document.createTextNode(text));
		  	}
		  	return child;
		}
	
		Element getElement(String tagName, String text) {
			return getElement(tagName, text, "D");
		}

		Element getElement(String tagName) {
			return getElement(tagName, null);
		}

		/**
		 * DAV flags are written as text "1" or "0", which parse reads back with Integer.parseInt.
		 */
		Element getIsHidden(boolean hidden) {
			return getElement("ishidden", hidden ? "1" : "0");
		}

		Element getIsCollection(boolean isdir) {
			return getElement("iscollection", isdir ? "1" : "0");
		}

		/**
		 * A directory gets a resourcetype with a "collection" child element; a file gets an empty
		 * resourcetype.
		 */
		Element getResourceType(String childTag) {
			Element f = getElement("resourcetype");
			if (childTag != null) {
				Element g = getElement(childTag);
				f.appendChild(g);
			}
			return f;
		}
	
		/**
		 * Dates are written in the HTTP date pattern in GMT, the same pattern parse uses when
		 * reading getlastmodified.
		 */
		Element getCreationDate(long time) {
	        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

			return getElement("creationdate", sdf.format(new Date(time)));
		}
	
		Element getGetLastModified(long time) {
	        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			return getElement("getlastmodified", sdf.format(new Date(time)));
		}
	
		Element getDisplayName(String name) {
			return getElement("displayname", name);
		}
	
		Element getGetContentLength(long length) {
			return getElement("getcontentlength", ""+length);
		}
	
		Element getContentLanguage(String lang) {
			return getElement("getcontentlanguage", lang);
		}
	
		Element getContentType(String type) {
			return getElement("getcontenttype", type);
		}
	}
	
	/**
	 * Builds a multistatus document for a path under the exposed root. A file, or any path with
	 * depth below 1, yields one response. A directory with depth 1 or more yields the directory
	 * itself followed by its direct children, so "infinity" is answered like depth 1. Returns null
	 * when the path does not exist or cannot be listed, which the server answers with 404.
	 */
	static String getXmlResponse(String path, int depth) throws Exception {
		File f = new File(new File(g_exposePath), path);
		if (f.exists()) {
			WebDavDocument doc = new WebDavDocument("multistatus", webdav_namespace_uri);
		   	Element root = doc.getElementNSPrefix(null, webdav_namespace_uri, "D");
	
		   	File[] ff;
		   	if (!f.isDirectory() || depth < 1) {
		   		ff = new File[]{f};
		   	} else {
		   		ff = f.listFiles();
		   	}
		   	
		   	// listFiles returns null for an unreadable directory.
		   	if (ff == null) return null;
		   	
		   	//	a requested directory is listed first with the display name "."
		   	boolean root_display = true;
			// Puts the directory itself first. Only that first entry gets the display name "."
			// because root_display is cleared after each entry.
			if (f.isDirectory()) {
		   		if (depth >= 1) {
	                File[] withSelf;
	                withSelf = new File[ff.length+1];
	                System.arraycopy(ff, 0, withSelf, 1, ff.length);
	                withSelf[0] = f;
	                ff = withSelf;
		   		}
			} else {
				root_display = false;
			}
			for (File e: ff) {
			    Element response = doc.getElement("response");
			    root.appendChild(response);
			    
			    // Makes the href relative to the root; the root itself becomes "/". For example,
			    // root "/sdcard/share" and file "/sdcard/share/a.txt" give "/a.txt", plus the pin
			    // prefix when one is set.
			    String  path_name = e.getAbsolutePath().substring(g_exposePath.length());
			    if (path_name.length() == 0) path_name = "/";
			    Element href = doc.getElement("href", getURLEncodedWithPinCode(path_name));
			    response.appendChild(href);
		    
			    Element propstat = doc.getElement("propstat");
			    response.appendChild(propstat);
		    
			    Element status = doc.getElement("status", "HTTP/1.1 200 OK");
			    propstat.appendChild(status);
		    
			    Element prop = doc.getElement("prop");
			    propstat.appendChild(prop);
		    
			    // Every entry carries the status "200 OK" and the content language "jp".
			    Element getcontentlanguage = doc.getContentLanguage("jp");
			    prop.appendChild(getcontentlanguage);
		    
			    // Child names are URL-encoded here, so "a b.txt" is shown as "a%20b.txt". The
			    // client in parse replaces display names with decoded href segments anyway.
			    Element displayname = doc.getDisplayName(
		    		root_display ? "." : getURLEncoded(e.getName()));
			    prop.appendChild(displayname);
		    
			    Element getcontentlength = doc.getGetContentLength(e.isDirectory() ? 0 : e.length());
			    prop.appendChild(getcontentlength);
		    
			    Element getlastmodified = doc.getGetLastModified(e.lastModified());
			    prop.appendChild(getlastmodified);
		    
			    // Directories are given the fallback type "application/octet-stream" because
			    // getMime gets an empty name.
			    Element getcontenttype = doc.getContentType(e.isDirectory() ? getMime("") : getMime(e.getName()) );
			    prop.appendChild(getcontenttype);
		    
			    Element resourcetype = doc.getResourceType(e.isDirectory() ? "collection" : null);
			    prop.appendChild(resourcetype);
		    
			    Element iscollection = doc.getIsCollection(e.isDirectory());
			    prop.appendChild(iscollection);
		    
			    Element ishidden = doc.getIsHidden(e.isHidden());
			    prop.appendChild(ishidden);

			    root_display = false;
			}

		    // Serializes the DOM with the default transformer. out.toString decodes the bytes with
		    // the platform default charset.
		    TransformerFactory tf = TransformerFactory.newInstance();
		    Transformer transformer = tf.newTransformer();
		    DOMSource source = new DOMSource(doc.document);
		    ByteArrayOutputStream out = new ByteArrayOutputStream();
		    StreamResult result = new StreamResult( out );
		   	transformer.transform(source, result);
		   	String str = out.toString();

		   	// Removes the declarations described at getElement, for example ` xmlns:D="xmlns"`,
		   	// from the serialized text.
		   	Pattern pat = Pattern.compile(" xmlns:.=\"xmlns\"");
		   	Matcher mat = pat.matcher(str);
		   	return mat.replaceAll("");
        }
		return null;
	}

	/**
	 * Builds a PROPPATCH-style propertyupdate body that sets getlastmodified to the given time.
	 * Its serialization and prefix cleanup match getXmlResponse.
	 */
	static String getXmlPropertyUpdate(long time) throws Exception {
		WebDavDocument doc = new WebDavDocument("propertyupdate", webdav_namespace_uri);
	   	Element root = doc.getElementNSPrefix(null, webdav_namespace_uri, "D");

	   	Element set = doc.getElement("set");
	   	root.appendChild(set);
	   	Element prop = doc.getElement("prop");
	   	set.appendChild(prop);
	   	
	   	Element getlastmodified = doc.getGetLastModified(time);
	   	prop.appendChild(getlastmodified);
		
	    TransformerFactory tf = TransformerFactory.newInstance();
	    Transformer transformer = tf.newTransformer();
	    DOMSource source = new DOMSource(doc.document);
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    StreamResult result = new StreamResult( out );
	   	transformer.transform(source, result);
	   	String str = out.toString();

	   	Pattern pat = Pattern.compile(" xmlns:.=\"xmlns\"");
	   	Matcher mat = pat.matcher(str);
	   	return mat.replaceAll("");
	}
	
	/**
	 * HttpURLConnection.setRequestMethod rejects verbs outside its fixed list, such as PROPFIND,
	 * MOVE and MKCOL. This method instead writes any String field named "method" by reflection in
	 * every class from the connection's class up to Object. It stops at the first match within
	 * each class but goes on through the superclasses.
	 */
	private void setHttpURLConnectionRequestMethod( HttpURLConnection conn, String method ) throws IllegalAccessException
	{
		for ( Class cls = conn.getClass() ; ! cls.getSimpleName().equals( "Object" ) ; cls = cls.getSuperclass() ) {
			for ( Field field : cls.getDeclaredFields() ) {
				field.setAccessible( true );
				if ( field.getName().equals( "method" ) 
						&& field.getType().getSimpleName().equals( "String" ) ) {
					field.set( conn, method );
					break;
				}
			}
		}
	}
	
	/**
	 * On HTTPS the connection object may delegate to an inner HttpURLConnection held in a field.
	 * This method finds fields holding such an object and sets the method on that delegate; a
	 * plain HTTP connection is set directly.
	 */
	private void setRequestMethod( URLConnection conn, String method ) throws IllegalAccessException
	{
		Class cls = conn.getClass();
		if ( conn instanceof HttpsURLConnection ) {
			for ( ; ! cls.getSimpleName().equals( "Object" ) ; cls = cls.getSuperclass() ) {
				for ( Field field : cls.getDeclaredFields() ) {
					field.setAccessible( true );
					Object obj = field.get( conn );
					if ( obj instanceof HttpURLConnection ) {
						setHttpURLConnectionRequestMethod( (HttpURLConnection) obj, method );
						break;
					}
				}
			}
		} else {
			setHttpURLConnectionRequestMethod( (HttpURLConnection) conn, method );
		}
	}
	

	/**
	 * Returns 16 hexadecimal characters from java.util.Random, used as the Digest client nonce.
	 */
	private String getCnonce() {
		Random random = new Random();
		String chars = "0123456789abcdef";
		StringBuilder cnonce = new StringBuilder();
		for (int i=0; i<16; ++i) {
			cnonce.append( chars.charAt(random.nextInt(16)) );
		}	
		return cnonce.toString();
	}
	
	/**
	 * Returns MD5 as 32 lower-case hex digits, each byte padded to two digits, so byte 0x0a gives
	 * "0a". The string is hashed in the platform default charset. The result is an empty string if
	 * MD5 is unavailable.
	 */
	private String getMD5Digest(String str) {
		StringBuilder digest = new StringBuilder();
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes());
			byte[] hash = md.digest();
			for( int i=0; i<hash.length; i++ ) {
			    int d = hash[i] & 0xff;
			    if ( d <= 0xf )
			    	digest.append( "0" );
		        digest.append( Integer.toHexString( d ) );
			}
		} catch( NoSuchAlgorithmException e ) {
		}
		return digest.toString();
	}

	/**
	 * Hashes the file contents in 4 KiB blocks; a null file gives the MD5 of empty input. An I/O
	 * error returns an empty string, because the hex output is built only after hashing completes.
	 */
	private String getMD5Digest(File file) {
		StringBuilder digest = new StringBuilder();
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			if (file != null) {
				byte[] bb = new byte[4096];
				FileInputStream fin = new FileInputStream(file);
				int l = 0;
				for(;;) {
					l = fin.read(bb);
					if (l <= 0) break;
					md.update(bb, 0, l);
				}
				fin.close();
			}
			byte[] hash = md.digest();
			for( int i=0; i<hash.length; i++ ) {
			    int d = hash[i] & 0xff;
			    if ( d <= 0xf )
			        digest.append( "0" );
		        digest.append( Integer.toHexString( d ) );
			}
		} catch( NoSuchAlgorithmException e ) {
		} catch( IOException e ) {
		}
		return digest.toString();
	}

	private String getAutherizationItem(String name) {
		return getAutherizationItem(name, true);
	}
	
	/**
	 * Finds "name=" in the stored challenge. A quoted value is the text between the next two
	 * quotes, so `realm="files"` gives "files". An unquoted value is the run of letters and digits
	 * that follows, so "algorithm=MD5," gives "MD5". Returns null when the key is absent or at
	 * index 0, or when the quotes are unmatched.
	 */
	private String getAutherizationItem(String name, boolean quated) {
		if (m_auth != null) {
			String key = name + "=";
			int pos = m_auth.indexOf(key);
			if (pos > 0) {
				pos = pos + key.length();
				if (!quated) {
					int start = pos;
					try {
						//	an unquoted value runs while the characters are letters or digits
						while (true) {
							char c = m_auth.charAt(start);
							if (   ('a' <= c && c <= 'z')
								|| ('A' <= c && c <= 'Z')
								|| ('0' <= c && c <= '9')) {
								++start;
								continue;
							}				
							break;
						}
					} catch (IndexOutOfBoundsException e) {
					}
					// Reaching the end of the header throws IndexOutOfBoundsException, which ends
					// the run, so an unquoted value at the very end is still returned.
					return m_auth.substring(pos, start);
				} else {
					int stpos = m_auth.indexOf('"', pos);
					if (stpos > 0) {
						stpos = stpos + 1;
						int edpos = m_auth.indexOf('"', stpos);
						if (edpos > 0) {
							return m_auth.substring(stpos, edpos);
						}
					}
				}
			}
		}
		return null;
	}

	private void addAutherization(HttpURLConnection conn) {
		addAutherization(conn, null);
	}
	
	/**
	 * Adds an Authorization header only after a challenge has been recorded and only when the URL
	 * carries user info such as "user:pass", which is URL-decoded first. For Basic the header is
	 * the Base64 of that user info. For Digest the response is computed from the stored realm,
	 * nonce, algorithm and qop.
	 */
	private void addAutherization(HttpURLConnection conn, File file) {
		if (m_auth != null) {
		    String userInfo = conn.getURL().getUserInfo();
	        if (userInfo != null) {
				try {
					userInfo = URLDecoder.decode(userInfo, "UTF-8");
					StringBuilder auth = new StringBuilder();
					if ( m_auth.startsWith("Basic") ) {
						auth.append("Basic ");
				        auth.append(new String(Base64.encode(userInfo.getBytes(), Base64.NO_WRAP)));
			        } else
			        if ( m_auth.startsWith("Digest") ) {
			        	// The Digest fields come from the most recent challenge; the algorithm is
			        	// unquoted in challenges, so it is read without quotes.
			        	String realm = getAutherizationItem("realm");
			        	String nonce = getAutherizationItem("nonce");
			        	String alog  = getAutherizationItem("algorithm", false);
			        	if (alog == null) alog = "MD5";	// the default when the challenge names none
			        	String qop   = getAutherizationItem("qop");
			        	if (qop != null && qop.contains(",")) qop = "auth";	// "auth,auth-int" offers both: auth is taken
		        		String user  = "";
						String pass  = "";
						{
			        		// Only the first two colon-separated parts are used. User info without
			        		// a colon leaves both the user and the password empty.
			        		String[] userPass = userInfo.split(":");
			        		if (userPass.length >= 2) {
			        			user = userPass[0];
			        			pass = userPass[1];
			        		}
				        }
			        	// The digest uses the URL path only, and it must match the uri field sent
			        	// below.
			        	String uri   = conn.getURL().getPath();
			        	// The method is read back from the connection, so callers must call
			        	// setRequestMethod before this method; they all do.
			        	String mthd  = conn.getRequestMethod();
			        	String cnon  = getCnonce();
			        	// nc counts requests made under the current challenge.
			        	// checkForAuthentication resets it, so the first request after a 401 sends
			        	// 00000001 (eight hex digits).
			        	String ncnt  = String.format("%08x", ++m_nc);
			        	
			        	StringBuilder a1 = new StringBuilder();
			        	if (alog.equals("MD5")) {
			        		a1.append(user).append(':').append(realm).append(':').append(pass);
			        	} else
			        	if (alog.equals("MD5-sess")) {
			        		// HA1 is MD5(user:realm:password). For MD5-sess the server nonce and
			        		// client nonce are appended before hashing.
			        		a1.append(user).append(':').append(realm).append(':').append(pass)
			        		  .append(':').append(nonce).append(':').append(cnon);
			        	}
			        	
			        	String ha1 = getMD5Digest(a1.toString());
			        	
			        	StringBuilder a2 = new StringBuilder();
			        	if (qop == null || qop.equals("auth")) {
			        		a2.append(mthd).append(':').append(uri);
			        	} else
			        	if (qop.equals("auth-int")) {
			        		// For auth-int, HA2 also covers the MD5 of the request body, which is
			        		// the upload file here. A null file hashes to the MD5 of empty input.
			        		a2.append(mthd).append(':').append(uri).append(':').append(getMD5Digest(file));
			        	}
			        	
			        	String ha2 = getMD5Digest(a2.toString());
			        	// response = MD5(HA1:nonce:nc:cnonce:qop:HA2), or MD5(HA1:nonce:HA2) when the
			        	// challenge has no qop (RFC 2069).
			        	String resp= getMD5Digest(
			        					ha1 + ":" +
			        					nonce + ":" +
			        					(qop == null ? "" :
			        					ncnt + ":" +
			        					cnon + ":" +
			        					qop + ":") +
			        					ha2);

			        	// Builds the header, for example `Digest username="u", realm="r",
			        	// nonce="n", uri="/dav/", algorithm=MD5, response="..."`, followed by qop,
			        	// nc and cnonce when the challenge offered a qop.
			        	auth.append("Digest ")
			        		.append("username=\"").append(user)
			        		.append("\", ")
			        		.append("realm=\"").append(realm)
			        		.append("\", ")
			        		.append("nonce=\"").append(nonce)
			        		.append("\", ")
			        		.append("uri=\"").append(uri)
			        		.append("\", ")
			        		.append("algorithm=").append(alog)
			        		.append(", ")
			        		.append("response=\"").append(resp)
			        		.append("\"");
			        	if (qop != null) auth.append(", ")
			        		.append("qop=").append(qop)
			        		.append(", ")
			        		.append("nc=").append(ncnt)
			        		.append(", ")
			        		.append("cnonce=\"").append(cnon)
			        		.append("\"");
			        }
					conn.setRequestProperty("Authorization", auth.toString());									
				} catch (UnsupportedEncodingException e) {
				}
	        }
		}
	}
	
	/**
	 * Walks the response headers by index until a null key and stores the first field named
	 * exactly "WWW-Authenticate". It also resets the nonce count so the next request starts again
	 * at 00000001.
	 */
	private void checkForAuthentication( HttpURLConnection conn ) {
		int idx = 0;
		for (;;) {
			String key = conn.getHeaderFieldKey(idx);
			if (key == null) break;
			if (key.equals("WWW-Authenticate")) {
				m_auth = conn.getHeaderField(idx);
				m_nc = 0;
   				break;
			}
			++idx;
		}
	}
	
	/**
	 * Stores the URL and marks init as due. With asyncInit false, init runs here under the
	 * semaphore, so the constructor blocks for the network probe; otherwise the first isWebdav or
	 * list call runs it.
	 */
	public WebDav( URL url, boolean doping, boolean asyncInit ) throws Exception {
        m_url       = url;
        m_doping    = doping;
        m_search    = true;
        m_sem       = new Semaphore(1);
		if (asyncInit == false) {
	        m_sem.acquire();
	        init();
	        m_sem.release();
	    }
	}

	/**
	 * Saves the current listing path for reparse and clears m_filesPath, so the next parse of any
	 * path fetches again.
	 */
	private void invalidate() {
		m_reparsePath = m_filesPath;
		m_filesPath = null;
	}
	
	private void reparse() throws Exception {
		parse( m_reparsePath );
	}
	
	/**
	 * Fetches a directory listing with PROPFIND Depth 1 on a worker thread while the caller
	 * blocks. It skips the fetch when the same path is already cached. A 401 records the challenge
	 * and retries, up to 10 attempts; every other outcome ends after one pass. Because m_filesPath
	 * is set before fetching, a failed fetch stays cached as an empty listing until invalidate
	 * runs or another path is asked for.
	 */
	private void parse(final String path) throws Exception {
		if (m_filesPath == null || !m_filesPath.equals(path) || m_files == null) {
			m_filesPath = path;
			m_files = null;
			// The true flag adds a trailing slash, because the target is a collection.
			final URL urlto = getURL(path, true);
			final ArrayList<WebFile> webfiles = new ArrayList<WebFile>();
			final Semaphore sem = new Semaphore(0);
			new Thread( new Runnable() {
				@Override
				public void run() {
					for (int i=0; i < 10; ++i) {
						try {
							// A cancel is thrown as InterruptedException so that the catch below
							// ends the attempt with whatever was collected.
							if (m_canceled) throw new InterruptedException();
							final XmlPullParser parser = Xml.newPullParser();
							URLConnection conn = urlto.openConnection();
							setRequestMethod( conn,"PROPFIND" );
							addAutherization((HttpURLConnection)conn);
							conn.setRequestProperty( "Depth", "1" );
							// The scan in init tries up to 255 hosts, so plain HTTP gets short
							// timeouts; HTTPS keeps the 10 s connect timeout.
							if (m_searching && !(conn instanceof HttpsURLConnection)) {
                                conn.setConnectTimeout(250);
                                conn.setReadTimeout(250);
                            } else {
                                conn.setConnectTimeout(10000);
                            }
							conn.connect();
							int stat = ((HttpURLConnection)conn).getResponseCode();
							if (stat == HttpURLConnection.HTTP_UNAUTHORIZED) {
								//	401	HttpURLConnection.HTTP_UNAUTHORIZED
								checkForAuthentication((HttpURLConnection)conn);
								continue;
							} else
							if (stat == 207) {
								//	207 Multi-Status
								
								m_webdav = true;
								// Reads the multistatus body as UTF-8 with an XML pull parser.
								InputStream in = conn.getInputStream();
								parser.setInput(in, "UTF-8");
								// e is the dotted path of open elements, such as
								// ".multistatus.response.href". t is the part after the response
								// prefix and u the part after the prop prefix, so each text event
								// can be routed by name.
								String    e = "";
								String    t = "";
								String    u = "";
						        WebFile w = null;
								for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
							        String name = null;
							        switch (eventType) {
					                case XmlPullParser.START_TAG:
					                    name = parser.getName();
					                    e += "." + name;
					                    // Each response element starts a new WebFile, which is
					                    // added to the list when that element closes.
					                    if (e.equals(webdav_xml_file)) {
					                    	w = new WebFile(WebDav.this);
					                    }
					                    t = "";
					            		u = "";
					                    if (e.startsWith(webdav_xml_prefix)) {
					                    	t = e.substring(webdav_xml_prefix_length);
					                    	if (t.startsWith(webdav_xml_prop)) {
					                    		u = t.substring(webdav_xml_prop_length);
					                    	}
					                    }
					            		// A collection element inside resourcetype marks the entry
					            		// as a directory.
					            		if (u.equals("resourcetype.collection")) {
					            			w.m_iscollection = true;
					            		}
					                    break;

				                    case XmlPullParser.END_TAG:
					                	if (e.equals(webdav_xml_file)) {
					                		webfiles.add(w);
					                	}
					                	// Pops the last segment when an element closes, so ".a.b"
					                	// becomes ".a".
					                	int l = e.lastIndexOf('.');
					                	if (l < 0) l = 0;
					                	e = e.substring(0, l);
					                    t = "";
					            		u = "";
					                    if (e.startsWith(webdav_xml_prefix)) {
					                    	t = e.substring(webdav_xml_prefix_length);
					                    	if (t.startsWith(webdav_xml_prop)) {
					                    		u = t.substring(webdav_xml_prop_length);
					                    	}
					                    }
					                    break;
							
					                case XmlPullParser.TEXT:
					                    // The current element decides which field receives the
					                    // text. Text outside href, status and the listed
					                    // properties is ignored.
					                    if (t.equals("href")) {
					                     	w.m_href = parser.getText();
					                    } else
					                    if (t.equals(webdav_xml_status)) {
					                      	w.m_status  = parser.getText();
				                        } else
					                    if (u.equals("displayname")) {
					                    	w.m_displayname = parser.getText();
			                            } else
					                    if (u.equals("getcontentlength")) {
					                    	// A malformed number or date throws, and the catch
					                    	// ends the attempt. Entries collected so far are kept,
					                    	// but the post-processing below is skipped for them.
					                    	w.m_contentlength = Long.parseLong(parser.getText());
				                        } else
					                    if (u.equals("getlastmodified")) {
					                    	SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
					                    	sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
					                    	w.m_lastmodified = sdf.parse(parser.getText()).getTime();
			                            } else
					                    if (u.equals("iscollection")) {
					                    	w.m_iscollection = Integer.parseInt(parser.getText()) != 0;
					                    } else
					                    if (u.equals("ishidden")) {
					                    	w.m_ishidden = Integer.parseInt(parser.getText()) != 0;
				                        }
			                        	break;
							        }
								}
								in.close();
							}
							((HttpURLConnection)conn).disconnect();

							//	we remove path-self from file list, when every other entry lies under it.
							if (webfiles.size() > 0) {
								// The server lists the requested collection first. It is dropped
								// when every other href starts with its href, for example
								// "/dav/docs/" followed by "/dav/docs/a.txt". A listing with only
								// that one entry, such as an empty directory, always drops it and
								// yields an empty list.
								boolean included = true;
                                String pathself = webfiles.get(0).m_href;
                            	for (int j=1; j < webfiles.size(); ++j) {
                            		if (!webfiles.get(j).m_href.startsWith(pathself)) {
                            			included = false;
                            			break;
                            		}
                            	}
                                if (included) {
                                    webfiles.remove(0);
                                }

                                //	set displayname which display file name only
								for (int k=0; k < webfiles.size(); ++k) {
									// Display names come from the last href segment, URL-decoded.
									// "/dav/my%20file.txt" gives "my file.txt", "/dav/dir/" gives
									// "dir", and "/" splits to nothing and gives "/".
									WebFile wf = webfiles.get(k);
									String[] segments = wf.m_href.split("/");
									wf.m_displayname = segments.length == 0 ? "/" : URLDecoder.decode(segments[segments.length-1]);
								}
								
							}
						} catch (Exception e) {
							// A timeout marks the server as not WebDAV, which makes the scan in
							// init move on to the next host.
							if (e instanceof SocketTimeoutException) {
								m_webdav = false;
							}
							e.printStackTrace();
						}
						// Any pass that did not continue after a 401 ends the retry loop.
						break;
					}
					// Clears the cancel flag and wakes the caller blocked on sem.
					m_canceled = false;
					m_conn = null;
					sem.release();
				}
			}).start();
			sem.acquire();
			m_files = webfiles.toArray(new WebFile[0]);
		}
	}
	
    /**
     * Runs the system command "ping -c1 host" and reports success when the exit code is 0. The
     * process is kept in m_proc while it runs so cancel can kill it; any exception gives false.
     */
    public boolean ping(URL url) {
    	boolean result = false;
        try {
            m_proc = Runtime.getRuntime().exec("ping -c1 " + url.getHost());
            m_proc.waitFor();
            if (m_proc.exitValue() == 0) {
                result = true;
            }
        } catch (Exception e) {
        }
        m_proc = null;
        return result;
    }
    
    public boolean isLocalHost() {
    	if (m_localChecked) {
    		return m_local;
    	}
    	boolean result = false;
        try {
            InetAddress host = InetAddress.getByName(m_url.getHost());
            String ipaddr1 = host.getHostAddress();
            int    ipidx1  = ipaddr1.lastIndexOf('.');
	    	if (ipidx1 > 0) {
	    		ipaddr1 = ipaddr1.substring(0, ipidx1);
	    		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			    if (interfaces != null) {
			        while (interfaces.hasMoreElements()) {
			            NetworkInterface iface = interfaces.nextElement();
			            Enumeration<InetAddress> addressList = iface.getInetAddresses();
			            while (addressList.hasMoreElements()) {
			                InetAddress local =  addressList.nextElement();
			                String ipaddr2   = local.getHostAddress();
			                int    ipidx2    = ipaddr2.lastIndexOf('.');
			                if (ipidx2 > 0) {
			                	ipaddr2 = ipaddr2.substring(0, ipidx2);
			                	if (ipaddr2.equals(ipaddr1)) {
			                        result = true;
			                        break;
			                	}
			                }
			            }
			            if (result) {
			               	break;
			            }
			        }
			    }
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
		m_localChecked = true;
		m_local = result;
		return result;
    }
    
	public boolean isPingable() {
		return isPingable(false);
	}

	/**
	 * With update, this pings the host when m_doping is set and otherwise just sets true. Without
	 * update it returns the last stored value, which is false before any refresh.
	 */
	public boolean isPingable(boolean update) {
		if (update) m_pingable = m_doping ? ping(m_url) : true;
		return m_pingable;
	}

	/**
	 * Runs init first when it is due, under the semaphore so only one caller probes at a time,
	 * then reports the probe result.
	 */
	public boolean isWebdav() {
		try {
			m_sem.acquire();
            if (m_search) {
        		init();
            }
			m_sem.release();
		} catch (Exception e) {
		}
		return m_webdav;
	}
	
	/**
	 * Stops the wildcard scan, flags the worker loops, kills a running ping and disconnects m_conn
	 * when it is set. The flag is checked only at the start of each attempt, so a request already
	 * in flight still runs to completion.
	 */
	public void cancel() {
        m_ipsearch = false;
		m_canceled = true;
		if (m_proc != null) {
			m_proc.destroy();
		}
		if (m_conn != null) {
			((HttpURLConnection)m_conn).disconnect();
		}
	}

	/**
	 * Only marks init as due; the next isWebdav or list call probes again.
	 */
	public void reinit() {
        m_search = true;
	}
	
	private void init() throws Exception {
        m_search = false;
        m_ipsearch = true;
        m_searching = true;
        String urlStr = m_url.toExternalForm();
        String starStr = null;
        int    starIdx = -1;
        if (starIdx < 0) {
            starIdx = urlStr.indexOf('*');
            // The star is escaped because replaceAll takes a regular expression.
            starStr = "\\*";
        }
        
        if (starIdx < 0) {
	        if (isPingable(true)) {
                invalidate();
				parse("/");
				if (m_webdav) {
					m_searching = false;
					return;
				}
	        }
        } else {
        	if (urlStr.indexOf('*', starIdx+1) == -1) {
	        	// m_ipsearch is checked on every candidate so that cancel stops the scan.
	        	for (int n=1; n < 256 && m_ipsearch; ++n) {
	        		String toStr = urlStr.replaceAll(starStr, ""+n);
	        		// Replacing m_url makes isPingable, parse and getURL all address the candidate
	        		// host.
	        		m_url = new URL(toStr);
		            if (isPingable(true)) {
	                    invalidate();
	    				parse("/");
		    			if (m_webdav) {
		    				m_searching = false;
		    				return;
		    			}
		            }
	        	}
	        	// Nothing found: keep the star, so a later probe scans again.
	        	m_url = new URL(urlStr);
        	}
        }
    	// A scan that ran to the end leaves m_ipsearch true, so init is not retried automatically.
    	// A cancelled scan leaves it false, so the next isWebdav or list call probes again.
    	m_search  = !m_ipsearch;
        m_searching = false;
        m_files = new WebFile[0];
    }
	
	/**
	 * Synchronous init.
	 */
	public WebDav(URL url, boolean doping) throws Exception {
		this(url, doping, false);
	}
	
	/**
	 * Synchronous init with ping enabled.
	 */
	public WebDav(URL url) throws Exception {
		this(url, true);
	}

	/**
	 * Lists the parent of href and returns the entry whose display name equals the last segment,
	 * so "/docs/a.txt" lists "/docs" and looks for "a.txt". The root ("/" or "") gets a new
	 * collection entry. The returned entry's m_href is replaced by href, and because a found entry
	 * is the object held in m_files, the cached entry changes too. Returns null when no entry
	 * matches.
	 */
	public WebFile getWebFile(String href) {
		java.io.File f = new java.io.File(href);
		WebFile result = null;
		if (!f.getName().equals("")) {
			try {
				parse(f.getParent());
			} catch (Exception e) {
			}
			for (WebFile w: m_files) {
				if (f.getName().equals(w.m_displayname)) {
					result = w;
					break;
				}
			}
		} else {
			//	the root directory
			result = new WebFile(this);
			result.m_href = "/";
			result.m_displayname = "/";
			result.m_iscollection = true;
			result.m_status = "HTTP/1.1 200 OK";
		}
		if (result != null) {
			result.m_href = href;
		}
		return result;
	}
	
	public class WebFile {
		/**
		 * Points at the enclosing WebDav. Requests use its URL, its authentication state and its
		 * listing cache.
		 */
		private WebDav  m_base              = null;
        public String   m_href              = null;
        public String   m_status            = null;
        public String   m_displayname       = null;
        public long     m_contentlength     = 0;
        public long     m_lastmodified      = 0;
        public boolean  m_iscollection      = false;
        public boolean  m_ishidden          = false;
 
        public WebFile(WebDav base) {
        	m_base = base;
        }
        
        private URL getURL() throws UnsupportedEncodingException,  MalformedURLException {
            return getURL(null, false);
        }
        private URL getURL(boolean relative) throws UnsupportedEncodingException,  MalformedURLException {
            return getURL(null, relative);
        }
		private URL getURL(String hrefex, boolean relative) throws UnsupportedEncodingException,  MalformedURLException {
            String url = m_base.m_url.getProtocol() + "://" + m_base.m_url.getAuthority() + "/" +
            		getURLEncoded(getCorrectPath(m_base.m_url.getPath(), hrefex == null ? m_href : hrefex));
            return new URL(relative && m_iscollection && !url.endsWith("/") ? url + "/" : url);
		}
		
        public boolean isLocalHost() {
        	return m_base.isLocalHost();
        }
		public String[] list() {
		    return m_base.list(m_href);
		}

		public boolean upload(String path, UploadProgressCallback callback) {
			return m_base.upload(m_href, path, callback);
		}

		/**
		 * Sends DELETE on a worker thread while the caller waits; collections add Depth infinity.
		 * 200 or 204 counts as success and refreshes the listing. 401 retries with the new
		 * challenge, 403 retries after 1 s, up to 10 attempts, and any other status fails.
		 */
		public boolean delete() {
        	final boolean[] result = new boolean[]{false};
	   		final Semaphore sem = new Semaphore(0);
	   		try {
	   			final URL url = getURL(true);
	       		new Thread( new Runnable() {
			        @Override
			        public void run() {
				        try {
							// invalidate runs first so that reparse after success re-lists the
							// directory that was listed before.
							WebFile.this.m_base.invalidate();
				   			for (int i=0; i < 10; ++i) { 			
						        if (m_canceled) throw new InterruptedException();							
				        	    URLConnection conn = url.openConnection();
				        	    setRequestMethod( conn,"DELETE" );
				        	    addAutherization((HttpURLConnection)conn);
							    if (m_iscollection) {
								    conn.setRequestProperty( "Depth", "infinity" );
							    }

				        	    conn.connect();
				        	    int stat = ((HttpURLConnection)conn).getResponseCode();
                                if(    stat == HttpURLConnection.HTTP_OK
                                    || stat == HttpURLConnection.HTTP_NO_CONTENT) {
                                	//	success to delete.
									WebFile.this.m_base.reparse();
                                	result[0] = true;
                                	break;
                                }

				        	    if( stat == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                    //  401
                                 	checkForAuthentication((HttpURLConnection)conn);
                                    continue;
								}
				        	    else if( stat == HttpURLConnection.HTTP_FORBIDDEN) {
                                    // 403
                                    Thread.sleep(1000);
                                    continue;
				        	    }
                                break;
                            }
				        } catch( Exception e ) {
				        }
			        	m_canceled = false;
			        	m_conn = null;
			        	sem.release();
			        }
		        }).start();
	   			sem.acquire();
	   		} catch(Exception ignore) {
			}
			return result[0];
		}

		/**
		 * Sends MOVE to the path "to", which is resolved against the base URL like hrefs.
		 * "Overwrite: F" makes the move fail when the target exists. 200, 201 or 204 counts as
		 * success, and the retry rules match delete.
		 */
		public boolean renameTo(String to) {
        	final boolean[] result = new boolean[]{false};
	   		final Semaphore sem = new Semaphore(0);
	   		try {
	   			final URL url = getURL(true);
	   			final URL dst = getURL(to, true);

	       		new Thread( new Runnable() {
			        @Override
			        public void run() {
				        try {
							WebFile.this.m_base.invalidate();
				   			for (int i=0; i < 10; ++i) { 			
						        if (m_canceled) throw new InterruptedException();							
				        	    	URLConnection conn = url.openConnection();
				        	    	setRequestMethod(conn, "MOVE");
							    	addAutherization((HttpURLConnection)conn);
								    conn.setRequestProperty( "Destination", dst.toString());
								    conn.setRequestProperty( "Overwrite", "F");
								    if (m_iscollection) {
									    conn.setRequestProperty( "Depth", "infinity" );
								    }
									conn.connect();
				        	    	int stat = ((HttpURLConnection)conn).getResponseCode();
                                	if(    stat == HttpURLConnection.HTTP_OK
                                	    || stat == HttpURLConnection.HTTP_CREATED
                                	    || stat == HttpURLConnection.HTTP_NO_CONTENT) {
                                    	//	success to move.
										WebFile.this.m_base.reparse();
                                    	result[0] = true;
                                    	break;
                                	}

				        	    	if( stat == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                    	//  401
                                 		checkForAuthentication((HttpURLConnection)conn);
                                    	continue;
									}
				        	    	else if( stat == HttpURLConnection.HTTP_FORBIDDEN) {
                                    	// 403
                                    	Thread.sleep(1000);
                                    	continue;
				        	    	}
                                	break;
                            	}
				        	} catch( Exception e ) {
				        	}
				        	m_canceled = false;
				        	m_conn = null;
				        	sem.release();
			        	}
		        	}).start();
	   			sem.acquire();
	   		} catch(Exception ignore) {
			}
			return result[0];
		}
		
		/**
		 * GETs the file, asking for "bytes=start-" when start is not 0, and returns the open
		 * response stream, which the caller must close; it returns null on failure. A 200 is
		 * accepted only for start 0, because for a ranged request it would deliver the file from
		 * byte 0. A 206 is accepted, and 401 and 403 are retried like delete.
		 */
		public InputStream getInputStream(final long start) {
        	final InputStream[] result = new InputStream[]{null};
	   		final Semaphore sem = new Semaphore(0);
	   		try {
	   			final URL url = getURL();
	       		new Thread( new Runnable() {
			        @Override
			        public void run() {
			        	for (int i=0; i < 10; ++i) {
					        try {
						        if (m_canceled) throw new InterruptedException();
						    	URLConnection conn = url.openConnection();
				        	    addAutherization((HttpURLConnection)conn);
	                            if (start != 0) {
	                            	conn.setRequestProperty( "Range", "bytes=" + start + "-");
	                            }
						    	conn.connect();
	
						    	int stat = ((HttpURLConnection)conn).getResponseCode();
						    	if (stat == HttpURLConnection.HTTP_OK) {
	                                //  200
	                                if (start != 0) {
	                                	// The thrown IOException is caught below and ends the
	                                	// loop, so this case returns null.
	                                	throw new IOException();
									}
				        	    	result[0] = conn.getInputStream();
			        	    	} else
			        	    	if (stat == HttpURLConnection.HTTP_PARTIAL) {
	                                //  206
			        	    	   	result[0] = conn.getInputStream();
	                            } else
					        	if( stat == HttpURLConnection.HTTP_UNAUTHORIZED) {
	                                //  401
	                                checkForAuthentication((HttpURLConnection)conn);
	                                continue;
			        	    	} else
			        	    	if( stat == HttpURLConnection.HTTP_FORBIDDEN) {
	                                //  403
	                                Thread.sleep(1000);
	                                continue;
						        }
	                        } catch( Exception e ) {
	                        }
	                        break;
		    	    	}
			        	m_canceled = false;
			        	m_conn = null;
	                    sem.release();
                	}
		        }).start();
	   			sem.acquire();
	   		} catch(Exception ignore) {
			}
			return result[0];
		}
		
		public void cancel() {
			m_base.cancel();
		}
	}

	/**
	 * notifyProgress receives the bytes of the last chunk, the total copied so far and the file
	 * size; it is first called as (0, 0, size). isCancel is polled before copying starts and after
	 * each chunk.
	 */
	public interface UploadProgressCallback {
		public void notifyProgress(long curr_size, long copy_size, long file_size);
		public boolean isCancel();
	}
	
	/**
	 * PUTs the local file srcpath to dstpath on a worker thread while the caller waits. The body
	 * is sent in fixed-length streaming mode in 4 KiB chunks. 200, 201 or 204 counts as success
	 * and refreshes the listing. 401 and 403 resend the whole file, up to 10 attempts. A cancel
	 * from the callback stops the copy and ends without success.
	 */
	public boolean upload(final String dstpath, final String srcpath, final UploadProgressCallback callback) {
    	final boolean[]   result = new boolean[]{false};
   		final Semaphore sem = new Semaphore(0);
   		try {
   			final URL urlto = getURL(dstpath);
       		new Thread( new Runnable() {
		        @Override
		        public void run() {
		        	try {
			        	invalidate();
		    			for (int i=0; i < 10; ++i) {
					        if (m_canceled) throw new InterruptedException();
					    	File file = new File(srcpath);
					    	FileInputStream fin = new FileInputStream(file);
	
							// Before KitKat only the int overload of setFixedLengthStreamingMode
							// exists, so larger files are refused there.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && file.length() > Integer.MAX_VALUE) {
					        	throw new IOException();
							}
	
							URLConnection conn = urlto.openConnection();
							conn.setDoOutput(true);
				        	setRequestMethod(conn, "PUT");
					    	// The file is passed so that Digest auth-int can hash the whole body
					    	// before it is sent.
					    	addAutherization((HttpURLConnection)conn, file);
						    conn.setRequestProperty( "Content-Type", "application/octet-stream" );
							if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
								((HttpURLConnection)conn).setFixedLengthStreamingMode((int)file.length());
							}else {
								((HttpURLConnection)conn).setFixedLengthStreamingMode(file.length());
							}
				    		conn.connect();
						    OutputStream out = conn.getOutputStream();
						    
				    		byte[] buf = new byte[4096];
				    		int len = 0;
				    		ByteBufferedReader in = new ByteBufferedReader(fin);
                            long file_length = file.length();
                            long copy_length = 0;
                            boolean next = true;
				    		if (callback != null) {
				    			next = !callback.isCancel();
				    			callback.notifyProgress(0, 0, file_length);
				    		}
						    for(;next;) {
								len = in.read( buf );
	                            if( len > 0 ) {
									out.write(buf, 0, len);
								}else {
									break;
								}
	                            copy_length += len;
								if (callback != null) {
						    		next = !callback.isCancel();
									callback.notifyProgress(len, copy_length, file_length);	                            	
								}
	                            // Stops at the length measured before sending, even if the file
	                            // has grown since.
	                            if (copy_length >= file_length) break;
							}
		    				out.flush();
						    out.close();	
	
							int stat = ((HttpURLConnection)conn).getResponseCode();
					    	// A cancelled upload leaves the loop as a failure whatever status the
					    	// server returned.
					    	if (!next) break;
					    	if (    stat == HttpURLConnection.HTTP_OK
					    		 || stat == HttpURLConnection.HTTP_CREATED
					    		 || stat == HttpURLConnection.HTTP_NO_CONTENT ) {
								reparse();
								result[0] = true;
	                        	break;
	                        }
					    	if( stat == HttpURLConnection.HTTP_UNAUTHORIZED) {
	                            //  401
	                            checkForAuthentication((HttpURLConnection)conn);
	                        } else if( stat == HttpURLConnection.HTTP_FORBIDDEN) {
	                            // 403
	                            Thread.sleep(1000);
	                        } else {
		                        break;
	                        }
				    	}
		        	} catch( Exception e ) {
		        		e.printStackTrace();
					}
		        	m_canceled = false;
		        	m_conn = null;
		        	sem.release();
	        	}
	        }).start();
   			sem.acquire();
   		} catch(Exception ignore) {
		}
		return result[0];
	}
	

	/**
	 * Sends MKCOL for newdir, resolved against the base URL, on a worker thread. 200, 201 or 204
	 * counts as success and refreshes the listing. 401 and 403 are retried up to 10 attempts, and
	 * any other status fails.
	 */
	public boolean mkdir(final String newdir) {
    	final boolean[]   result = new boolean[]{false};
   		final Semaphore sem = new Semaphore(0);
   		try {       		
   			final URL urlto = getURL(newdir);
           	new Thread( new Runnable() {
    			@Override
    			public void run() {
    				try {

						invalidate();
			    		for (int i=0; i < 10; ++i) {
					        if (m_canceled) throw new InterruptedException();
							URLConnection conn = urlto.openConnection();
				        	setRequestMethod( conn, "MKCOL" );
				        	addAutherization((HttpURLConnection)conn);
				    		conn.connect();
					        int stat = ((HttpURLConnection)conn).getResponseCode();
                            if(    stat == HttpURLConnection.HTTP_OK
                                || stat == HttpURLConnection.HTTP_CREATED
                                || stat == HttpURLConnection.HTTP_NO_CONTENT) {
                            	//	success to MKCOL
								reparse();
				            	result[0] = true;
                                break;
                            }
							if( stat == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                checkForAuthentication((HttpURLConnection)conn);
                            } else if( stat == HttpURLConnection.HTTP_FORBIDDEN) {
                                // 403
                                Thread.sleep(1000);
                            } else {
                            	break;
                            }
						}
    				} catch( Exception e ) {
    				}
		        	m_canceled = false;
		        	m_conn = null;
		        	sem.release();
		        }
	        }).start();
   			sem.acquire();
   		} catch(Exception ignore) {
		}
		return result[0];
	}

	private URL getURL(String suffix) throws UnsupportedEncodingException, MalformedURLException {
		return getURL(suffix, false);		
	}
	
    private URL getURL(String suffix, boolean relative) throws UnsupportedEncodingException, MalformedURLException {
        String url = m_url.getProtocol() + "://" + m_url.getAuthority() + "/" +
        		getURLEncoded(getCorrectPath(m_url.getPath(), suffix));
        return new URL(relative && !url.endsWith("/") ? url + "/" : url);
    }

    /**
     * Joins the two parts with one slash and trims the ends: "/dav/" and "/docs" give "dav/docs",
     * and "" and "/" give "".
     */
    private String getCorrectPath(String root, String subdir) {
    	return root == null ? trimSlash(subdir) : trimSlash(trimSlash(root) + "/" + trimSlash(subdir));		
	}

	/**
	 * Strips every leading and trailing slash: "//a/b/" becomes "a/b", and "/" becomes "".
	 */
	private String trimSlash(String str) {
        int len = str.length();
		if (len > 0) {
			int i = 0, j = len;	
			for ( ;i<j && str.charAt(i) ==  '/'; ++i) ;
			for ( ;j>i && str.charAt(j-1) == '/'; --j) ;
			if (j-i < len) str = str.substring(i, j);
		}
        return str;
    }
    	
	/**
	 * Runs init when it is due, lists path through parse and returns the display names without
	 * ".". Exceptions are swallowed, and the names gathered so far, possibly none, are returned.
	 */
	public String[] list(String path) {
		ArrayList<String> filesName = new ArrayList<String>();
		try {
			m_sem.acquire();
            if (m_search) {
          		init();
            }
			m_sem.release();
			parse(path);
			if (m_files != null) {
				for (WebFile f: m_files) {
					if (!f.m_displayname.equals(".")) {
						filesName.add(f.m_displayname);	
					}
				}
			}
		} catch (Exception e) {
		} 
		return filesName.toArray(new String[0]);
	}

    // ByteBufferedReader
    static class ByteBufferedReader {
        /**
         * Buffers a stream in 16 KiB. ofs counts the valid bytes at the front of buf, and consumed
         * bytes are shifted out. It serves both the server's header reading and the upload's raw
         * reads.
         */
        InputStream is;
        byte[]      buf;
        boolean 	eos;
        int         ofs;

        public ByteBufferedReader(InputStream is) {
            this.is = is;
            this.buf = new byte[16*1024];
            ofs = 0;
            eos = false;
        }

        /**
         * Refills only when the buffer is empty. After ofs += l, the expression buf.length - ofs +
         * l equals the amount just requested, so the loop continues only when a read filled that
         * whole request.
         */
        private void readbuf() throws IOException {
            if (ofs == 0 && !eos) {
                for (;ofs < buf.length;) {
                    int l = buf.length - ofs;
                    l = is.read(buf, ofs, l);
                    if (l < 0) {
                        eos = true;
                        break;
                    }
                    ofs += l;
                    if (l != (buf.length - ofs + l)) break;
                }
            }
        }

        //	carriage returns are dropped; a line ends at the line feed
        public String readLine() throws IOException {
            // Maps each byte to one char as ISO-8859-1 would. When the buffer holds no line feed,
            // all buffered bytes are returned as a line, so a line split across reads comes back
            // in two parts. At end of stream the result is an empty string rather than null.
            StringBuilder  sb = new StringBuilder();
            readbuf();
            int i = 0;
            for (i = 0; i < this.ofs; ++i) {
                char c = (char)(this.buf[i] & 0xff);
                if (c == '\r') {
                    continue;
                }
                if (c == '\n') {
                    ++i;
                    break;
                }
                sb.append(c);
            }
            // Drops the consumed bytes, including the line feed, and moves the rest to the front.
            this.ofs -= i;
            if (this.ofs > 0) System.arraycopy(this.buf, i, this.buf, 0, this.ofs);
            return sb.toString();
        }

        public int read(byte[] bb) throws IOException  {
            return read(bb, 0, bb.length);
        }

        /**
         * Copies buffered bytes and refills until len bytes have been delivered or the stream
         * ends. It returns the count, which is 0 rather than -1 at end of stream; the upload loop
         * treats that as the end.
         */
        public int read(byte[] bb, int ofs, int len) throws IOException  {
            int n = 0;
            while (len > 0) {
                readbuf();
                int l = Math.min(this.ofs, len);
                if (l > 0) {
                    System.arraycopy(this.buf, 0, bb, ofs, l);
                    this.ofs -= l;
                    if (this.ofs > 0) System.arraycopy(this.buf, l, this.buf, 0, this.ofs);
                    ofs += l;
                    len -= l;
                    n += l;
                }
                if (eos) break;
            }
            return n;
        }
    }

}
