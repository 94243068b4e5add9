/*
 * Wraps a print stream and, on the first read, removes a leading PJL job header and the '@' lines
 * after it. The rest of the data reaches the reader unchanged. It uses mark and reset on an inner
 * BufferedInputStream to rewind when the header is absent or the '@' lines end.
 */
package com.pelvaro.client.module.vd.printer;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import com.pelvaro.client.ClientConfig;

class PjlStrippingInputStream extends FilterInputStream{

	/**
	 * Cleared on the first read of any kind, so the header check runs exactly once.
	 */
	boolean headerPending = true;
	private static byte[] pjlHeader;
	
	
	  static
	    {
	        try
	        {
	            pjlHeader = "\033%-12345X@PJL JOB\n".getBytes(ClientConfig.getCharsetName("ASCII"));
	        }
	        catch (UnsupportedEncodingException unsupportedencodingexception) { }
	    }
	
	PjlStrippingInputStream(InputStream inputstream)
    {
        // BufferedInputStream supplies the mark and reset support that skipHeader depends on.
        super(new BufferedInputStream(inputstream));
    }
	
	
	public int read()
    throws IOException
    {
        if (headerPending)
            skipHeader();
        return super.read();
    }
	      
	      
    public int read(byte buffer[])
        throws IOException
    {
        if (headerPending)
            skipHeader();
        return super.read(buffer);
    }

    
    public int read(byte buffer[], int i, int j)
        throws IOException
    {
        if (headerPending)
            skipHeader();
        return super.read(buffer, i, j);
    }

    
    // Skips a leading PJL job header and the "@" lines that follow it
    private void skipHeader()
        throws IOException
    {
        headerPending = false;
        // Marks the start so the bytes can be restored if they do not match the header.
        in.mark(1024);
        byte readBytes[] = new byte[pjlHeader.length];
        in.read(readBytes);
        boolean equal = true;
        for (int i = 0; i < pjlHeader.length; i++)
        {
            if (pjlHeader[i] == readBytes[i])
                continue;
            equal = false;
            break;
        }

        if (!equal)
        {
            in.reset();
            return;
        }
        // Remarks after the header; each later mark sits at the start of the next line.
        in.mark(1024);
        int j = -1;
        boolean startofline = true;
        do
        {
            // End of stream inside the '@' lines leaves everything consumed.
            if ((j = in.read()) == -1)
                return;
            if (startofline)
            {
                // 64 is '@'. The first line that does not start with it is rewound to its start
                // and becomes the first data the caller sees. For "\033%-12345X@PJL JOB\n@PJL SET
                // X\n%!PS", reading resumes at "%!PS".
                if (j != 64)
                {
                    in.reset();
                    return;
                }
                startofline = false;
            }
            // 10 is a newline; the next byte starts a new line.
            if (j == 10)
            {
                startofline = true;
                in.mark(1024);
            }
        } while (true);
    }

	
}
