package app.protobuf;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import x9.Drainable;
import x9.KnownLength;

/**
 * Stream over a protobuf message that is not serialized until it is read. At any moment it holds
 * the message, a byte buffer, or neither once consumed, but never both.
 */
final class MessageInputStream extends InputStream implements Drainable, KnownLength {
    private MessageLite message;

    private final Parser<?> schema;

    private ByteArrayInputStream byteIs;

    MessageInputStream(MessageLite message, Parser<?> schema) {
        this.message = message;
        this.schema = schema;
    }

    @Override
    public int available() {
        // Before any read this is the full serialized size. After reading starts, it is the number
        // of bytes left in the buffer.
        if (message != null) {
            return message.getSerializedSize();
        } else if (byteIs != null) {
            return byteIs.available();
        }
        return 0;
    }


    /**
     * Writes whatever remains and empties the stream. Afterwards reads return -1 and available()
     * returns 0.
     */
    @Override
    public int drainTo(OutputStream outputStream) throws IOException {
        int written;
        if (message != null) {
            written = message.getSerializedSize();
            message.writeTo(outputStream);
            message = null;
        } else if (byteIs != null) {
            written = (int) ProtoLiteUtils.copy(byteIs, outputStream);
            byteIs = null;
        } else {
            written = 0;
        }
        return written;
    }


    /**
     * Valid only before any read or drain. Once either happens the message is gone and this
     * throws.
     */
    MessageLite getMessage() {
        if (message == null) {
            throw new IllegalStateException("message not available");
        }
        return message;
    }

    Parser<?> getSchema() {
        return schema;
    }


    @Override
    public int read() throws IOException {
        if (message != null) {
            // A single-byte read cannot consume a message directly, so the whole message is
            // serialized into a buffer first.
            byteIs = new ByteArrayInputStream(message.toByteArray());
            message = null;
        }
        if (byteIs != null) {
            return byteIs.read();
        }
        return -1;
    }

    @Override
    public int read(byte[] sink, int offset, int length) throws IOException {
        if (message != null) {
            int size = message.getSerializedSize();
            // An empty message ends the stream at once instead of returning a zero-byte read.
            if (size == 0) {
                message = null;
                byteIs = null;
                return -1;
            }

            if (length >= size) {
                // The whole message fits: serialize it straight into the caller's buffer
                CodedOutputStream stream = CodedOutputStream.newInstance(sink, offset, size);
                message.writeTo(stream);
                stream.flush();
                // Throws if the message wrote fewer bytes than its reported size.
                stream.checkNoSpaceLeft();
                message = null;
                byteIs = null;
                return size;
            }

            // A buffer too small for the message triggers one full serialization. This read and
            // all later ones are then served from that buffer.
            byteIs = new ByteArrayInputStream(message.toByteArray());
            message = null;

        }
        if (byteIs != null) {
            return byteIs.read(sink, offset, length);
        }
        return -1;
    }
}
