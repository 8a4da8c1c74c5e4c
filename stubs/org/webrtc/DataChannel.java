// Stand-in for the WebRTC engine's data channel (native, cannot load on the JVM): a channel linked to
// the peer connection's remote counterpart hands each message to the other end's observer.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onMessage(Buffer buffer);
    }

    private volatile Observer observer;
    volatile DataChannel peer;

    DataChannel() {
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public boolean send(Buffer buffer) {
        DataChannel remote = peer;
        if (remote == null || remote.observer == null) {
            return false;
        }
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        // Delivered on the sender's thread; WebRTC delivers on its own thread.
        remote.observer.onMessage(new Buffer(ByteBuffer.wrap(bytes), buffer.binary));
        return true;
    }
}
