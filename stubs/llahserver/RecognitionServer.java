package llahserver;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the LLAH page-recognition server (not to be had here): a WebSocket server on
 * localhost that answers each camera image (header 0x0B, colour flag, filter flag, JPEG bytes)
 * with the candidates it was started with, as the XML that the app's Communication parses.
 */
public class RecognitionServer extends WebSocketServer {

    /** One recognition candidate as the server reports it. */
    public static class Candidate {
        final int llahScore, llahId, orbScore, orbId, page, bookId;
        final String url;

        public Candidate(int llahScore, int llahId, int orbScore, int orbId, int page, String url, int bookId) {
            this.llahScore = llahScore;
            this.llahId = llahId;
            this.orbScore = orbScore;
            this.orbId = orbId;
            this.page = page;
            this.url = url;
            this.bookId = bookId;
        }
    }

    private volatile Candidate[] candidates;

    public RecognitionServer(int port, Candidate... candidates) {
        super(new InetSocketAddress("localhost", port));
        this.candidates = candidates;
    }

    /** Answers the next images with these candidates. */
    public void setCandidates(Candidate... candidates) {
        this.candidates = candidates;
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer image) {
        if (image.remaining() < 3 || image.get(image.position()) != 0x0B) {
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>");
        for (Candidate c : candidates) {
            xml.append("<llah_info2><llah_score>").append(c.llahScore).append("</llah_score><llah_id>")
                    .append(c.llahId).append("</llah_id><orb_score>").append(c.orbScore)
                    .append("</orb_score><orb_id>").append(c.orbId).append("</orb_id><page>").append(c.page)
                    .append("</page><url>").append(c.url).append("</url><book_id>").append(c.bookId)
                    .append("</book_id></llah_info2>");
        }
        conn.send(xml.append("</result>").toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }
}
