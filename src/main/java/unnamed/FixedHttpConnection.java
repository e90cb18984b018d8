/*
 * Wraps an HTTP connection so that getResponseCode falls back to reading the status line itself
 * when the superclass returns -1. It first reuses any code already stored in the inherited
 * responseCode field. Otherwise it forces the response to be read through getInputStream, then
 * parses header field 0 and stores both responseCode and responseMessage, so later calls return
 * the cached value.
 */
package unnamed;

import ice.net.HttpURLConnection;

import java.io.IOException;
import java.net.URL;

public class FixedHttpConnection extends HttpURLConnection
{
    public FixedHttpConnection(URL arg) {
        super(arg);
    }

    @Override
    public int getResponseCode() throws IOException
    {

        int b = super.getResponseCode();
        if (b != -1)
        {
            return b;
        }
        else
        {
            if (responseCode != -1)
            {
                return responseCode;
            }
            else
            {
                String header;
                int outset, start, end;

                try
                {
                    // Reading the input stream makes the headers available; if it throws but a
                    // code was recorded meanwhile, that code is returned instead of the exception.
                    getInputStream();
                }
                catch (IOException ex)
                {
                    if (responseCode != -1)
                    {
                        return responseCode;
                    }
                    else
                    {
                        System.err.println("HttpURLConnectionFixed <" + ex + ">");
                        throw ex;
                    }
                }

                header = getHeaderField(0);
                try
                {
                    // For a status line 'HTTP/1.0  404 Not Found' with two spaces, the first space
                    // is at 8, the loop stops at 10, the code is characters 10 to 13 ('404') and
                    // the message is everything after index 13, trimmed ('Not Found').
                    outset = header.indexOf(' ');

                    // handle multiple spaces between the two tokens
                    while (header.charAt(outset) == ' ')
                    {
                        outset++;
                    }

                    start = outset;
                    end = start + 3;

                    responseCode = Integer.parseInt(header.substring(start, end));
                    responseMessage = header.substring(end + 1).trim();

                    return responseCode;
                }
                catch (Exception ex)
                {
                    // Any parse failure, including a null or too short header, returns the stored
                    // responseCode, which may still be -1.
                    return responseCode;
                }
            }
        }
    }
}
