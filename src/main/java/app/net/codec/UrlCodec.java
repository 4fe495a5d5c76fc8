/*
 * Static helpers that strictly decode UTF-8 byte buffers, escape strings with a fixed escaper, and
 * decode percent-encoded form strings, all in UTF-8.
 */
package app.net.codec;

import app.net.errors.WrappedException;
import app.net.escape.PercentEncodingEscaper;
import app.net.escape.StringEscaper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public abstract class UrlCodec
{
    /**
     * REPORT makes malformed bytes raise a CharacterCodingException instead of being replaced; the
     * decoder holds state, so decodeBuffer locks on it.
     */
    private static final CharsetDecoder UTF8_DECODER = Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT);
    private static final StringEscaper SAFE_ENCODER = new PercentEncodingEscaper("-_.!~*'()@:$&,;=[]/", false);

    /**
     * Decodes the bytes from the buffer's position to its limit and advances the position.
     */
    public static String decodeBuffer(ByteBuffer data) throws CharacterCodingException { synchronized (UTF8_DECODER) { return UTF8_DECODER.decode(data).toString(); } }

    public static String encode(String url) { return SAFE_ENCODER.escape(url); }

    public static String decode(String url)
    {
        try {
            // URLDecoder also turns '+' into a space; the checked exception only occurs if UTF-8
            // is unsupported, so it is rethrown unchecked.
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new WrappedException(e);
        }
    }
}
