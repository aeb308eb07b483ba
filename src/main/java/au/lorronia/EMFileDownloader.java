/*
 * Downloads a response body into memory by acting as its own response reader, so the base GetData
 * hands the connection stream straight to ReadRequestStream. Through the default
 * ExtraBackgroundProcess cast, the bytes read are also the final result.
 */
package au.lorronia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Clase contenedora de la lógica necesaria para descargar un archivo y convertirlo en un {@link ByteArrayOutputStream}
 */
public class EMFileDownloader extends EMDataRequest<ByteArrayOutputStream, ByteArrayOutputStream> implements EMIInputStreamReader<ByteArrayOutputStream> {

    public EMFileDownloader(String url) {

        super(url);

        // GetData calls __responseReader._Read, so the downloader registers itself here.
        __responseReader = this;
    }

    @Deprecated
    public EMFileDownloader(String url, boolean background) {

        super(url, background);

        __requestHeaders.put("Content-Type", "application/json;  charset=utf-8");
        __responseReader = this;
    }

    /**
     * Copies the stream into memory in 4096-byte chunks; cancellation or an IOException returns
     * null, which becomes the result.
     */
    protected ByteArrayOutputStream ReadRequestStream(InputStream stream, int contentSize) {

        int progress = 0;
        long streamSize = 0;
        int count;
        byte[] data = new byte[4096];

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {

            while ((count = stream.read(data)) != -1) {

                // allowing us to stop the thread safely from AsycTask
                if (isCancelled()) {

                    stream.close();
                    return null;
                }

                streamSize += count;

                // publish progress
                if (contentSize > 0) {

                    // For example, 4096 of 8192 bytes gives 50; an unknown length of -1 publishes
                    // nothing.
                    progress = (int)((streamSize * 100) / contentSize);
                    publishProgress(progress);
                }

                output.write(data, 0, count);
            }

            output.close();

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        return output;
    }

    @Override
    public ByteArrayOutputStream _Read(InputStream stream, int length) throws Exception {
        return ReadRequestStream(stream, length);
    }
}
