// Stand-in for ico4a's CountingInput: an input that counts the bytes read.
package elmevik.ico4a.io;

public interface CountingInput {
    int getCount();
}
