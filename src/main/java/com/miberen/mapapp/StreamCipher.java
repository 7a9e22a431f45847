/*
 * Runs a stream through a CipherEngine in 16-byte blocks. A single lazily built instance is
 * shared, and its engine is set up once from eight fixed BigInteger parameters. transform reads
 * the input, writes each processed block and then closes both streams.
 */
package com.miberen.mapapp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

class StreamCipher {
    
    private CipherEngine cipher;

    private static StreamCipher instance;

    static StreamCipher getInstance() {
        if (instance == null) {
            instance = new StreamCipher(createParams());
        }
        return instance;
    }

    StreamCipher(CipherParams params) {
        try {
            cipher = new CipherEngine();
            // If creating or initialising the engine throws, the exception is only printed, and
            // construction still completes.
            cipher.init(false, params);
        } catch (Exception e) {
                e.printStackTrace();
        }
    }

    private static CipherParams createParams() {
        BigInteger tkso1 = new BigInteger("<CIPHER_PARAM_1>");
        BigInteger tkso2 = new BigInteger("<CIPHER_PARAM_2>");
        BigInteger tko1 = new BigInteger("<CIPHER_PARAM_3>");
        BigInteger tko2 = new BigInteger("<CIPHER_PARAM_4>");
        BigInteger tko3 = new BigInteger("<CIPHER_PARAM_5>");
        BigInteger tko4 = new BigInteger("<CIPHER_PARAM_6>");
        BigInteger tko5 = new BigInteger("<CIPHER_PARAM_7>");
        BigInteger tko6 = new BigInteger("<CIPHER_PARAM_8>");
        return new CipherParams(tkso1, tkso2, tko1, tko2, tko3, tko4, tko5, tko6);
    }

    void transform(InputStream is, OutputStream os) throws IOException {
        try {
            byte[] buf = new byte[16];
            while (is.read(buf) != -1) {
                // Whatever process returns is written as is, so the output length follows the
                // engine's output per block.
                os.write(cipher.process(buf, 0, 16));
            }
            os.flush();
        } finally {
            // This block runs even when reading or writing throws, so both streams are closed
            // afterwards and callers must not reuse them.
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }
}
