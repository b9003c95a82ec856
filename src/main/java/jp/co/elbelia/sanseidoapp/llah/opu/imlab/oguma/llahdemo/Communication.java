/*
 * Keeps one WebSocket connection to a recognition server: it sends camera JPEG frames and turns
 * each XML reply into candidate arrays that are passed to ARView.nextResult. The resReceived flag
 * makes the exchange strictly one frame, then one reply: sendImage lowers it just before sending,
 * and onMessage raises it again once a reply has been handled or has failed to parse. start must
 * be called before sendImage, and a connected socket is needed for anything to be sent. stop
 * closes the socket but keeps the object, so the caller creates a new instance to reconnect.
 */
package jp.co.elbelia.sanseidoapp.llah.opu.imlab.oguma.llahdemo;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.net.ssl.SSLContext;

import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Communication {
	
    /**
     * Starts true so that the first frame can go out. It is volatile because the WebSocket client
     * thread writes it in onMessage while the camera side reads it in sendImage.
     */
    volatile boolean resReceived = true;
    /**
     * First byte of every outgoing frame built by sendImage.
     */
    final static byte signalHeaderCameraImage = 0x0B;
	final static byte signalHeaderCameraImageWithBookID = 0x15;
	final static byte signalHeaderRetrievalResult = 0x14;
	
    /**
     * Replaced by each call to start, and stays null until start has run.
     */
    public WebSocketClient socket = null;

    /**
     * Closing only ends the connection; errors are printed and not rethrown.
     */
    public void stop(){
        try {
        	if(socket != null){
                socket.close();
        	}
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Copies from the current position to the limit, which leaves the buffer fully consumed, and
     * decodes the bytes with the platform default charset.
     */
    public String getString(ByteBuffer buffer){
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return new String(bytes);
    }
    /**
     * A previous socket is closed first, so repeated calls keep at most one connection opened by
     * this object.
     */
    public void start(URI address) {
        try {
        	//TODO:接続チェックをしたほうがいいなぁ
        	if(socket != null){
        		socket.close();
        	}
            // Uses the RFC 6455 handshake (Draft_17) with no extra headers. Every callback except
            // onMessage(ByteBuffer) and onError does nothing.
            socket = new WebSocketClient(address, new Draft_17(), null, 0) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                }
                @Override
                public void onMessage(ByteBuffer bytes) {
                	
                	bytes.order(ByteOrder.LITTLE_ENDIAN);
                	
                	// A binary message with no bytes closes the connection and leaves resReceived
                	// false, so no more frames are sent on this socket.
                	if(bytes.capacity() > 0){
                		String xml = getString(bytes);
                    	ByteArrayInputStream is = null;
                    	try {
                    		is = new ByteArrayInputStream(xml.getBytes("utf-8"));
                    	} catch (UnsupportedEncodingException e) {
                    	}
                    	
                    	XmlPullParser parser = Xml.newPullParser();
                        try {
                            parser.setInput(is, "UTF-8");
                        } catch (XmlPullParserException e) {
                            Log.d("XmlPullParserSample", "Error");
                        }
                    	
                        try {
                        	// Four ints per candidate at base idnumber*4: +0 LLAH score, +1 LLAH
                        	// id, +2 ORB score, +3 ORB id. For example, the llah_id of the second
                        	// candidate goes to index 5. The other arrays hold one slot per
                        	// candidate, four in all.
                        	int matchingResult[] = new int[16];
                        	int pageNumber[] = new int[4];
                        	int bookId[] = new int[4];
                        	String url[] = new String[4];
                            
                            int eventType = parser.getEventType();
                            // Index of the candidate being filled. It moves on when a llah_info2
                            // element closes.
                            int idnumber = 0;
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                if (eventType == XmlPullParser.START_DOCUMENT) {
                                    Log.d("XmlPullParserSample", "Start document");
                                } else if (eventType == XmlPullParser.START_TAG) {
                                    String name = new String(parser.getName());
                                    Log.d("XmlPullParserSample", "Start tag " + name);
                                    if (name.equals("llah_id")) {
                                        // Advances to the text event so that getText returns the
                                        // element's content. The loop's own next() then moves on
                                        // to the end tag.
                                        eventType = parser.next();
                                        matchingResult[idnumber*4+1] = Integer.parseInt(parser.getText());
                                    } else if (name.equals("llah_score")) {
                                        eventType = parser.next();
           	                            matchingResult[idnumber*4+0] = Integer.parseInt(parser.getText());
                                    } else if (name.equals("orb_id")) {
                                        eventType = parser.next();
           	                            matchingResult[idnumber*4+3] = Integer.parseInt(parser.getText());
                                    } else if(name.equals("orb_score")){
                                        eventType = parser.next();
                                        // The ORB score is stored only for the first candidate, so
                                        // slots 6, 10 and 14 stay 0.
                                        if(idnumber==0)matchingResult[idnumber*4+2] = Integer.parseInt(parser.getText());
                                    } else if(name.equals("page")){
                                        eventType = parser.next();
                                        pageNumber[idnumber] = Integer.parseInt(parser.getText());
                                    } else if(name.equals("url")){
                                        eventType = parser.next();
                                        url[idnumber] = parser.getText();
                                    } else if(name.equals("book_id")){
                                        eventType = parser.next();
                                        bookId[idnumber] = Integer.parseInt(parser.getText());
                                    }
                                } else if (eventType == XmlPullParser.END_TAG){
                                    String name = new String(parser.getName());
                                    // Each closing llah_info2 element ends one candidate's block
                                    // of values.
                                    if (name.equals("llah_info2")) {
                                    	idnumber++;
                                    }
                                }
                                eventType = parser.next();
                            }
                            
                            // Paired with ARView.llahstart, which is set in sendImage, to time the
                            // round trip.
                            ARView.llahend = System.currentTimeMillis();
                            
                			ARView.nextResult(matchingResult, pageNumber, bookId, url);
        	                // Raised only after the results have been handed over, so the next
        	                // frame cannot start until this reply is fully processed.
        	                resReceived = true;
                        }
                        catch (Exception e) {
                            Log.d("XmlPullParserSample", "Error");
                            // 読めない応答でも次の画像を送れるようにする
                            resReceived = true;
                        }
                	}
                	else{
                		socket.close();
                	}

                }
                @Override
                public void onMessage(String string) {
                }
                @Override
                public void onClose(int code, String reason, boolean remote) {
                }
                @Override
                public void onError(Exception ex) {
                    ex.printStackTrace();
                }
            };

            // For wss addresses, TLS uses the default SSLContext. If setting it up fails, the
            // error is printed and connect is still attempted.
            if (address.getScheme().equals("wss")) {
                try {
                    SSLContext sslContext = SSLContext.getDefault();
                    socket.setWebSocketFactory(new DefaultSSLWebSocketClientFactory(sslContext));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Connecting runs in the background, and sendImage skips frames until the connection
            // reports open.
            socket.connect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A frame that cannot be sent is dropped and not queued. Example: with colormode true,
     * usefilter false and a 1000-byte JPEG, the 1003 bytes sent are 0x0B, 1, 0 and then the JPEG.
     */
    public void sendImage(byte[] jpgbitmap, boolean colormode, boolean usefilter) throws IOException {
    	
        //send only one packet before expected next data receved
    	if(!resReceived)return;

        // ソケットの確認 (接続中)
        if (socket != null && socket.getConnection().isOpen()) {
        	
        	 // Frame layout: header byte, color flag byte, filter flag byte, then the raw JPEG
        	 // bytes.
        	 ByteArrayOutputStream bos = new ByteArrayOutputStream();
        	 bos.write(signalHeaderCameraImage);
        	 
        	 if(colormode)bos.write(1);
        	 else bos.write(0);
        	 if(usefilter)bos.write(1);
        	 else bos.write(0);
             
        	 bos.write(jpgbitmap);
        	 
        	 ARView.llahstart = System.currentTimeMillis();
        	 // 応答が送信より先に届いても上書きしないよう、送信前に下ろす
        	 resReceived = false;
        	 socket.send(bos.toByteArray());

        }
        
    }
}
