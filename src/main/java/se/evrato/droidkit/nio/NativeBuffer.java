package se.evrato.droidkit.nio;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Wrapper around the native heap.
 */
public final class NativeBuffer {
	
    static {
        // The native methods below resolve against this library. It is loaded once, when the class
        // is first initialized, and class initialization fails if the library cannot be found.
        System.loadLibrary("nativebuffer");
    }
	
	/**
	 * Holds only static methods, so no instances are made.
	 */
	private NativeBuffer() {
	}

	/**
	 * Allocates a buffer of memory given a specific length using a <code>ByteBuffer</code> which can be "safely" passed
	 * through the Java layer into the native layer in a "zero" copy fashion.
	 * 
	 * <p>
	 * <strong>Notice:</strong> This allocates memory from the "C" heap, hence the Java garbage collector will not have "any" affect upon
	 * this buffer. One "MUST" manually release this memory by: {@link #freeNativeBuffer(Buffer)} otherwise, memory leak will
	 * occur.
	 * 
	 * @param size size of memory to allocate (in bytes).
	 * @return buffer byte pointer.
	 */
    public static final native ByteBuffer allocNativeBuffer(long size);

	/**
	 * This will free memory pointed by <var>buffer</var>.
	 * 
	 * <p>
	 * <strong>NOTICE:</strong> **ONLY** call {@link #freeNativeBuffer(Buffer)} with a <b>buffer</b> that was **ALLOCATED** from
	 * {@link #allocNativeBuffer(long)}, trying to release with some other <code>ByteBuffer</code> will lead to unexpected results.
	 * 
	 * @param buffer to allocated memory return by {@link #allocNativeBuffer(long)}
	 */
	public static final native void freeNativeBuffer(final Buffer buffer);
}
