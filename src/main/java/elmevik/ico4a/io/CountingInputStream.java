/*
 * Wraps another input stream and keeps a running total of the bytes delivered through its two read
 * methods, starting from zero.
 */
package elmevik.ico4a.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream wrapper that allows for counting the number of input bytes.
 */
public class CountingInputStream extends FilterInputStream {

  private int count;

  public CountingInputStream(InputStream in) {
    super(in);
  }

  public int getCount() {
    return count;
  }

  @Override
  public int read() throws IOException {
    int val = super.read();
    if (val != -1)
      count++;
    return val;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    int val = super.read(buffer, offset, length);
    // End of stream (-1) and zero-byte reads leave the total unchanged.
    if (val > 0)
      count += val;
    return val;
  }
}
