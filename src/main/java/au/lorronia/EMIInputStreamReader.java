package au.lorronia;

import java.io.InputStream;

/**
 * Turns a response stream and its declared length into a typed result.
 */
public interface EMIInputStreamReader<T> {

	T _Read(InputStream in, int contentSize) throws Exception;
}
