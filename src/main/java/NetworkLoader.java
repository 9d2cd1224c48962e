import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Single worker thread that waits for one request at a time, downloads it and reports the result
 * to GameCanvas.
 */
public class NetworkLoader implements Runnable
{
	private static String baseUrl;
	private static volatile boolean stop = false;
	
	public static boolean loading;
	public static int bytesRead = 0;
	public static int contentLength = 0;
	public static HttpConnection connection = null;
	public static int requestType = -1;
	public static int requestData = -1;
	
	public static Thread thread = null;
	
	public static final String[] requestNames =
	{
			"NETWORK_LIST_MAPS",
			"NETWORK_GET_MAP",
	};
	
	public NetworkLoader( String newBaseUrl )
	{		
		baseUrl = newBaseUrl;
		thread = new Thread( this );
		thread.start();
	}

	/**
	 * Overwrites any request not yet taken by the worker; only the last one submitted before the
	 * wake-up is sent.
	 */
	public synchronized void submitRequest( int newRequestType, int newRequestData ) throws IOException
	{
		requestType = newRequestType;
		requestData = newRequestData;
		notify();
	}
	
	public void closeConnection()
	{
		// Close the connection
		try { connection.close(); }
		catch( Exception e ) { }
		connection = null;
	}
	public void run()
	{
		while( !stop )
		{
			synchronized( this )
			{
				// Loops because wait() can return without a request, and after stop() it must exit
				// instead of downloading.
				while( requestType == -1 )
				{
					try
					{
						wait();
					}
					catch( InterruptedException e )
					{
					}
					if( stop )
						return;
				}
			}	// end synchronized block
			downloadResponse();
			// Resetting to -1 after the download makes the worker wait again; a request submitted
			// during a download is overwritten here.
			requestType = -1;
			requestData = -1;
		}
	}
	
	/**
	 * Leaves an open connection in the shared field when the final response is not a redirect;
	 * downloadResponse reads and closes it.
	 */
	public static void fetchFollowingRedirects( String requestString ) throws IOException
	{
		// number of requests made so far
		int redirectCount = 0;
		
		try
		{
			// Set up for handling the redirect loop

				// first try the original url
				String newUrl = baseUrl + requestString; 
				while( newUrl != null && stop == false )
				{
					// first time through, use the url according to the code above,
					// for subsequent times, set the new url to the location header
					// from the redirect.
					
					BaseCanvas.clearText();

					// open the connection to the URL
					if( connection == null )
					{
						connection = (HttpConnection)Connector.open(newUrl);
					}
					// if that failed, stop here
					if( connection == null )
						return;
					
					// Issue the request GET method to the request URL 
					// (Note: the HttpConnection defaults to the GET 
					// method for connecting).
					connection.setRequestMethod( HttpConnection.GET );
					// Declares an empty body for the GET request.
					connection.setRequestProperty("Content-Length", Integer.toString( 0 ));
		
					try
					{
						int responseCode;
					
						// Now try and get the response code.  The response
						// code will only be valid after the request has been
						// sent, as it is by calling it.
						try { responseCode = connection.getResponseCode(); }
						catch (Exception ex) 
						{ 
							// A failed response code sets the error code and clears the
							// connection, so the caller sees null and reports no connection.
							GameCanvas.errorCode = 7;
							try { connection.close(); } catch( Exception e ) { }
							connection = null;
							return;
						}
	
						// Redirect codes close this connection and loop with the Location URL; any
						// other code keeps the connection open and ends the loop.
						switch( responseCode )
							{
								case HttpConnection.HTTP_MOVED_PERM: 
								case HttpConnection.HTTP_MOVED_TEMP: 
								case HttpConnection.HTTP_SEE_OTHER: 
								case HttpConnection.HTTP_TEMP_REDIRECT:
									// redirect received so we'll need to make another connection
									newUrl = connection.getHeaderField("Location");
									if (newUrl != null)
									{
										if (newUrl.startsWith("/"))
										{
											StringBuffer newUrlBuffer = new StringBuffer();
											newUrlBuffer.append("http://");
											newUrlBuffer.append(connection.getHost());
											newUrlBuffer.append(':');
											newUrlBuffer.append(connection.getPort());
											newUrlBuffer.append(newUrl);
											newUrl = newUrlBuffer.toString();
										}
					
								}
								// close the connection.
								connection.close();
								connection = null;
								break;
	
							default: 
								// We know it's not a Redirect, so stop looping
								newUrl = null;
								break;
						} 
					}
					catch( Exception ex ) 
					{ 
						newUrl = null;
						GameCanvas.showError( BaseCanvas.stringStore[74] + ": " + ex.toString() );
					}
						
					redirectCount++;
				}
		}
		catch( IOException ex )
		{
			throw ex;
		}
		catch( SecurityException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			return;
		}
	}
	
	/**
	 * Always ends in exactly one callback: handleHttpResponse on success, otherwise
	 * onHttpError.
	 */
	private void downloadResponse()
	{
		String errorString = null;
		byte[] responseData = null;
		InputStream inStream = null;
		boolean error = false;
		
		bytesRead = 0;
		loading = false;
		
		// parameters will be of the form: "?szRequest=request&szData=data&szEOF=EOF"
		try
		{
			String requestString = "?szRequest=" + requestNames[ requestType ] +
								"&szData=" + requestData + "&szEOF=EOF";
			BaseCanvas.clearText();
			fetchFollowingRedirects( requestString );
		
			if (connection != null)
			{
				loading = true;
				
				// Set up the input stream
				inStream = connection.openInputStream();
				// Get the ContentLength - this is used to verify if we've received all the data
				// If the data is chunk encoded then len == -1.
				contentLength = (int) connection.getLength();
	
				// if there's no content length, read up to 1500 bytes
				if (contentLength <= 0)
					contentLength = 1500;
		
				// grow the buffer as the data actually arrives
				ByteArrayOutputStream received = new ByteArrayOutputStream();
				byte[] chunk = new byte[Math.min(contentLength, 1024)];
	
				// Read all the data.
				int len = 0;
				do
				{
					// Never asks for more than the remaining bytes, so a 3000-byte response is
					// read in chunks of 1024, 1024 and 952.
					len = inStream.read(chunk, 0, Math.min(chunk.length, contentLength - bytesRead));
					if (len > 0)
					{
						received.write(chunk, 0, len);
						bytesRead += len;
					}
				}
				while (len != -1 && contentLength - bytesRead > 0);
				responseData = received.toByteArray();
				
				// A rewritten URL header replaces baseUrl for all later requests.
				String redirectHeader = connection.getHeaderField("X-RewrittenURL");
				if( redirectHeader != null )
					baseUrl = redirectHeader;
			}
			else
			{
				// request failed to open a connection
				errorString = "no connection";
				error = true;
			}
			
		} // end of try block
		catch (IOException ioe)
		{
			error = true;
			GameCanvas.showError( BaseCanvas.stringStore[72] );
		}
		catch (SecurityException se)
		{
			// The MIDlet Permission threw this exception
			error = true;
			GameCanvas.showError(BaseCanvas.stringStore[73]);
		}
		finally
		{
			if (inStream != null)
			{
				try
				{	inStream.close(); }
				catch (IOException ioe) {}
			}
			if (connection != null)
			{
				// Close the connection
				try
				{	connection.close(); }
				catch (IOException ioe) {}
				connection = null;
			}
		}
		
		loading = false;

		// Any data read is passed on, even if the stream ended before contentLength.
		if( error == false && responseData != null )
		{
			GameCanvas.handleHttpResponse( requestType, requestData, responseData, bytesRead );
		}
		else
		{
			GameCanvas.onHttpError( errorString );
		}
	}
	
	/**
	 * Wakes the waiting worker, which then sees stop and ends.
	 */
	public synchronized void stop()
	{
		stop = true;
		
		if( connection != null )
		{
			try { connection.close(); } catch( Exception e ) { }
		}
		
		try { notify(); } catch( Exception e ) { }
	}
}
