package net.velvero.stream;

import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

import net.velvero.crypto.Crypto;
import net.velvero.util.IO;
import net.velvero.util.Util;

public class StreamServer implements Runnable {
  private static class SingletonHolder {
    public static final StreamServer INSTANCE = new StreamServer();
  }

  public static final String MIME_AUDIO_AMR = "audio/amr";
  private Crypto mCrypto;
  private ServerSocket mServerSocket;
  private int mServerPort;
  private Thread mServerThread;

  private StreamServer() {}

  public static StreamServer instance(Crypto crypto) {
    StreamServer result = SingletonHolder.INSTANCE;
    // Each call replaces the Crypto used by later requests, even while the server is running.
    result.mCrypto = crypto;

    return result;
  }

  /**
   * Returns the Stream Server port
   */
  public int getPort() {
    // Returns -1 before start and after run has cleared the socket on shutdown.
    return mServerSocket == null ? -1 : mServerSocket.getLocalPort();
  }

  /**
   * Configures and starts own server on any free port
   */
  public synchronized int start() {
    // Port 0 lets the system pick a free port, and that port is returned.
    return start(0x00);
  }

  /**
   * Configures and start own server.
   */
  public synchronized int start(int port) {
    // Running means a thread is set, and only the end of run clears it, so calling start right
    // after stop can still throw.
    if (isRunning()) { throw new IllegalAccessError("Streaming server proxy is already running"); }

    try {
      InetAddress addr = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
      mServerSocket = new ServerSocket(port, 0, addr);
      mServerSocket.setSoTimeout(5000);
      mServerPort = mServerSocket.getLocalPort();

      Util.info("Streaming server is configured on port %s", mServerPort);
    } catch (Exception e) {
      // The port is assigned only after a successful bind, so this logs the earlier value, which
      // is 0 on the first attempt.
      Util.error(e, "Error configuring streaming server on port %s", mServerPort);

      throw new IllegalArgumentException("Error creating server on port " + mServerPort);
    }

    mServerThread = new Thread(this);
    mServerThread.start();

    return mServerPort;
  }

  /**
   * Stops Streaming server
   */
  public synchronized void stop() {
    final Thread thread = mServerThread;
    if (thread == null) { throw new IllegalStateException("Cannot stop proxy; it has not been started."); }

    // Interrupting Proxy thread
    thread.interrupt();

    // Closing Server Socket
    try {
      mServerSocket.close();
    } catch (Exception e) {
      Util.warn("Error closing Stream Server socket", e);
    }

    try {
      // Waits at most one second; closing the socket above also unblocks an accept() that ignores
      // the interrupt.
      thread.join(1000);
    } catch (InterruptedException e) {
      Util.warn("Error joining Stream Server thread", e);
    }
  }

  public boolean isRunning() {
    return mServerThread != null;
  }

  /**
   * Thread run. Performs accepting connections
   */
  public void run() {
    // while not interrupted - awaiting connection
    while (!mServerThread.isInterrupted()) {
      try {
        // A timeout of 0 makes accept block without limit, replacing the 5000 ms set in start, so
        // the loop wakes only when a client connects or stop closes the socket.
        mServerSocket.setSoTimeout(0);
        Socket client = mServerSocket.accept();

        if (client != null) {
          Util.info("Stream requested from %s", client);

          try {
            processRequest(client);
          } finally {
            client.close();
          }
        }
      } catch (Exception e) {
        // The exception thrown when stop closes the socket lands here, and the loop then sees the
        // interrupt and exits.
        Util.error("Error connecting to client", e);
      }
    }

    // Closing server socket
    try {
      mServerSocket.close();
    } catch (IOException e) {
      Util.warn("Error closing Stream Server socket while shutting down Stream Server", e);
    }

    // Clearing these makes isRunning report false, so start can be called again.
    mServerThread = null;
    mServerSocket = null;

    Util.info("Shutting down Streaming server proxy");
  }

  /**
   * Processes connected client request
   */
  private void processRequest(Socket client) {
    InputStream cis;
    String line;

    // Processing Client input stream
    try {
      cis = client.getInputStream();
      // Only the first request line is read, so headers such as Range are ignored.
      line = new BufferedReader(new InputStreamReader(cis), 8192).readLine();
    } catch (Exception e) {
      Util.error("Error parsing request for stream", e);
      return;
    }

    // Parsing request line
    if (line == null) {
      Util.warn("Request is not correct");
      return;
    }

    StringTokenizer st = new StringTokenizer(line);
    String method = st.nextToken();
    if (!"GET".equals(method)) { return; }

    String url = st.nextToken();
    if (TextUtils.isEmpty(url)) { return; }

    Uri uri = Uri.parse(url);
    long length = -1;

    Util.warn("Requested URI %s", uri);

    try {
      // The expected token is the hash of the encrypted path. A missing or wrong token returns
      // before any response is written, so the client only sees the connection close.
      String token = Crypto.makeHash(getCrypto().encrypt(uri.getPath()));

      if (!token.equals(uri.getQueryParameter("token"))) {
        throw new SecurityException("Incorrect token: " + uri.getQueryParameter("token"));
      }
    } catch (Exception e) {
      Util.error("Security check is not passed", e);
      return;
    }

    try {
      // A missing or non-numeric length leaves -1, so the file's length on disk is used instead,
      // e.g. length=1000 gives Content-Length: 1000 whatever the file size.
      length = Long.parseLong(uri.getQueryParameter("length"));
    } catch (Exception e) {
      Util.error("Stream length is not provided. Using file length", e);
    }

    File file = new File(uri.getPath());
    String header;

    if (!file.exists()) {
      header = "HTTP/1.1 404 NOT_FOUND\r\n\r\n";
      file = null;
    } else {
      header = "HTTP/1.1 200 OK\r\n";
      header += "Content-Type: " + MIME_AUDIO_AMR + "\r\n";
      header += "Accept-Ranges: bytes\r\n";
      header += "Connection: Close\r\n";
      header += "Content-Length: " + (length < 0 ? file.length() : length) + "\r\n";
      header += "Content-Disposition: inline; filename=" + file.getName() + "\r\n\r\n";
    }

    Util.debug("File Size: %s\r\nHeader: %s", file != null ? file.length() : 0, header);

    OutputStream out = null;
    InputStream cos = null;

    try {
      out = client.getOutputStream();

      out.write(header.getBytes());

      if (file != null) {
        byte[] buffer = new byte[64 << 10];
        int offset = 0;
        int size = buffer.length;
        int count;
        Thread thread = Thread.currentThread();

        cos = getCrypto().getInputStreamWrapper(new FileInputStream(file), file.length());
        // Reads fill the buffer until at least 1024 bytes are pending, with size shrinking so a
        // read never passes the buffer end. For example, reads of 300 and 800 bytes give offset
        // 1100, which is sent as one write.
        while (!thread.isInterrupted() && (count = cos.read(buffer, offset, size)) != -1) {
          offset += count;

          // Data chunk is not yet more than 1024, so I read to extend given size
          if (offset < 0x0400) {
            size = buffer.length - offset;
            continue;
          }

          out.write(buffer, 0x00, offset);
          out.flush();
          offset = 0x00;
          size = buffer.length;
        }

        // Sends any remainder under 1024 bytes left when the stream ends or the thread is
        // interrupted.
        if (offset > 0) {
          out.write(buffer, 0x00, offset);
          out.flush();
        }
      }
    } catch (Exception e) {
      Util.error("Error streaming content ", e);
    } finally {
      IO.close(out);
      IO.close(cos);
    }

    IO.close(cis);
  }

  private Crypto getCrypto() {
    return mCrypto;
  }
}
