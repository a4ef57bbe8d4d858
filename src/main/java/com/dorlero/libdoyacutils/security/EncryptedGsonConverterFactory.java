/*
 * A Retrofit converter factory that decrypts before Gson parses. Each response body is read whole
 * as a string, trimmed, decrypted with a new AESCryptor, and parsed into the method's declared
 * type. Request bodies are not converted here, so Retrofit looks for them in other factories.
 */
package com.dorlero.libdoyacutils.security;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Reads response bodies that are one AESCryptor text whose plain text is JSON.
 */
public class EncryptedGsonConverterFactory extends Converter.Factory {
    private final Gson mGson;

    private EncryptedGsonConverterFactory(Gson gson) {
        mGson = gson;
    }

    public static EncryptedGsonConverterFactory create() {
        return new EncryptedGsonConverterFactory(new Gson());
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(final Type type, Annotation[] annotations, Retrofit retrofit) {
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody body) throws IOException {
                try {
                    // trim drops whitespace or a trailing newline around the text before it is
                    // Base64-decoded.
                    String json = new AESCryptor().decrypt(body.string().trim());
                    return mGson.fromJson(json, type);
                } catch (AESCryptor.AESCryptorException e) {
                    // Failures are rethrown as IOException, the type convert may throw, so
                    // Retrofit reports them as a failed call.
                    throw new IOException(e.getMessage(), e);
                } finally {
                    // The body is closed whether decryption and parsing succeed or fail.
                    body.close();
                }
            }
        };
    }
}
