package elmevik.ico4a.io;

import java.io.DataInput;

/**
 * A count data input.
 */
public interface CountingDataInput extends CountingInput, DataInput {
}
