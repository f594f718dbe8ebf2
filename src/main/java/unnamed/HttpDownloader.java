/*
 * Downloads HTTP GET bodies into byte arrays, checking a cache first and optionally passing
 * results through ByteTransform. fetch delegates to fetchData, which tries readCache unless told
 * to flush, otherwise calls download and hands any result to writeCache, recording the source in
 * fromCache. The cache and lifecycle hooks here do nothing and return null or zero. Static helpers
 * write and read a header made of URL bytes, a zero terminator and an eight-byte little-endian
 * timestamp.
 */
package unnamed;

import PrileVex.CNewsViewApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpDownloader 
{
	public int timeoutSeconds;
	public long totalBytesRead;
	public boolean fromCache = false;
	/**
	 * Reused for every read in download, so each chunk is at most 1024 bytes.
	 */
	public byte[] buffer = new byte[1024];
	
	public long getCacheSize() { return 0; };
	public long getLastModified() { return 0; };
	public void reset() {};
	public synchronized void onOpen() {};
	public synchronized void onClose() {};
	public void init() {};
	public synchronized byte[] readCache(String url, boolean remove) { return null; };
	public synchronized void writeCache(String url, byte[] data) {};
	
	public HttpDownloader()
	{
		timeoutSeconds = 60;
		init();
	}
	
	public final synchronized byte[] fetch(String url, boolean transformRead)
	{
		return fetchData(url, transformRead, false);
	}
	
	public final synchronized byte[] fetchData(String url, boolean transformRead, boolean flushCache)
	{
		byte[] data = null;
		
		// With flushCache set, the cache is not read, forcing a download whose result then
		// replaces the cached copy.
		if (!flushCache)
		{
			// Try and read the cache first
			data = readCache(url, false);
		}

		if (data == null)
		{
			data = download(url);
			
			// fromCache only describes the most recent fetch.
			fromCache = false;
			if (data != null)
			{
				writeCache(url, data);
			}
		}
		else
			fromCache = true;
		
		if (data != null)
		{
			// decode returns null if the transform throws, so a successful download can still
			// yield null here.
			if (transformRead)
				data = decode(data);
		}
		return data;
	}
	
	public static byte[] decode(byte data[])
	{
		try 
		{
			byte[] o = ByteTransform.transform(data);
			return o;
		} 
		catch (Exception e)
		{
			return null;
		}
	}
	
	public final byte[] download(String url)
	{
		ByteArrayOutputStream baos = null;
		InputStream in = null;
		HttpConnection connection = null;
		
		// Download HTTP GET into byte data
		try
		{
			connection = (HttpConnection) Connector.open(url);
			if (connection.getResponseCode() == HttpConnection.HTTP_OK)
			{				
				in = connection.openInputStream();			
				baos = new ByteArrayOutputStream();
				int read;
				
				// InputStream.read returns -1 at end of stream, which ends the loop.
				while((read = in.read(buffer, 0, buffer.length)) > 0)
				{
					baos.write(buffer, 0, read);
				}
				byte[] byte_data = baos.toByteArray();
				// The body is counted once it is read, as the reply may give no length.
				totalBytesRead += byte_data.length;
				
				// Keeps a running byte total as a decimal string, starting from "0" when no value
				// is stored.
				int tot = Integer.parseInt(RecordSettings.getValue("totalBytes", "0")) + byte_data.length;
				CNewsViewApp.settings.putValue("totalBytes", Integer.toString(tot));
				return byte_data;
			}
			else
				return null;
		}
		catch (Throwable t)
		{
			// Any failure yields null
		}
		finally
		{
			try
			{
				if (connection != null)
					connection.close();
				if (in != null)
					in.close();
				if (baos != null)
					baos.close();
			} 
			catch (Exception e)
			{
				
			}
		}
		return null;
	}
	
	/**
	 * dest must hold url.length() + 9 bytes, and each char keeps only its low 8 bits.
	 */
	public static void writeHeader(byte[] dest, String url)
	{
		int strLen = url.length();
		for (int i = 0; i < strLen; i++)
		{
			dest[i] = (byte)url.charAt(i);
		}
		dest[strLen] = 0;
		
		// Write last modified stamp
		long lastModified = Calendar.getInstance().getTime().getTime();
		
		// Bytes go lowest first, so a stamp of 0x0102 gives dest[strLen+1] = 0x02 and
		// dest[strLen+2] = 0x01.
		dest[strLen+1] = (byte)(lastModified & 0xFF);
		dest[strLen+2] = (byte)((lastModified & 0xFF00) >> 8);
		dest[strLen+3] = (byte)((lastModified & 0xFF0000) >> 16);
		dest[strLen+4] = (byte)((lastModified & 0xFF000000) >> 24);
		dest[strLen+5] = (byte)((lastModified & 0xFF00000000L) >> 32);
		dest[strLen+6] = (byte)((lastModified & 0xFF0000000000L) >> 40);
		dest[strLen+7] = (byte)((lastModified & 0xFF000000000000L) >> 48);
		dest[strLen+8] = (byte)((lastModified & 0xFF00000000000000L) >> 56);		
	}
	
	public static String readString(byte[] dest)
	{
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.setLength(0);
		
		int i;
		int length = dest.length;
		// Stops at the zero terminator written by writeHeader, or at the array end if there is
		// none.
		for (i = 0; i < length && dest[i] != 0; i++)
		{
			strBuffer.append((char)dest[i]);
		}
		return strBuffer.toString();
	}
	
	public static long readTimestamp(byte[] dest, String url)
	{
		long stamp = 0;
		int urlLen = url.length();
		// Masking with 0xFF undoes sign extension, so a stored byte of -128 contributes 128 rather
		// than a negative long.
		stamp = (((long)dest[urlLen+1] & 0xFF) | ((long)dest[urlLen+2] & 0xFF) << 8 | ((long)dest[urlLen+3] & 0xFF) << 16 | ((long)dest[urlLen+4] & 0xFF) << 24 | ((long)dest[urlLen+5] & 0xFF) << 32 | ((long)dest[urlLen+6] & 0xFF) << 40 | ((long)dest[urlLen+7] & 0xFF) << 48 | ((long)dest[urlLen+8] & 0xFF) << 56);
		return stamp;
	}
}
