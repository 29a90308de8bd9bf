/*
 * Wraps a gateway message and two parameter maps into one object that travels between cluster
 * nodes. Each frame is the four signature bytes I, N, G, W, then a 4-byte big-endian payload
 * length, then the Hessian encoding of the whole ClusterMessage. The load methods decode a
 * temporary instance and copy its raw message and maps into this one. The store methods write the
 * same frame to a stream or to a ByteBuffer.
 */
package meldevel.gateway.subsystem.cluster;

import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.HessianOutput;
import com.caucho.hessian.io.SerializerFactory;
import com.meldevel.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.core.message.GatewayMessage;
import meldevel.gateway.core.message.MessageUtil;

public class ClusterMessage extends GatewayMessage {
    private final Logger log = LoggerFactory.getLogger(ClusterMessage.class);
    /**
     * Null when the message was built without a wrapped message; getContent and getValues then
     * fall back to this instance's own data.
     */
    private GatewayMessage mrawMessage;
    /**
     * Extended parameters accept any value, but Hessian must be able to encode every value for
     * store to succeed.
     */
    private final HashMap<String, Object> mmapExtendParameter = new HashMap<String, Object>();
    /**
     * System parameters are restricted to Serializable values and are only shown by getContent
     * when at least one is present.
     */
    private final HashMap<String, Serializable> mmapSystemParameter = new HashMap<String, Serializable>();

    public ClusterMessage() {
    }

    /**
     * Decodes the frame immediately, so a bad signature or truncated stream fails construction.
     */
    public ClusterMessage(InputStream in) throws Exception {
        this.load(in);
    }

    public ClusterMessage(GatewayMessage rawMessage) {
        mrawMessage = rawMessage;
    }

    /**
     * Decodes immediately through the private ByteBuffer loader.
     */
    public ClusterMessage(ByteBuffer byteBuffer) throws Exception {
        this.load(byteBuffer);
    }

    public GatewayMessage getRawMessage() {
        return mrawMessage;
    }

    /**
     * @return content to display in queue
     */
    public String getContent() {
        // Always starts with the extended parameters, even when there are none; the system and raw
        // sections are added only when they have content.
        StringBuilder buf = new StringBuilder();
        buf.append("Parameters:");
        buf.append(MessageUtil.convertMaptoString(mmapExtendParameter, ","));
        if (mmapSystemParameter.size() > 0) {
            buf.append("\r\n");
            buf.append("System parameters:");
            buf.append(MessageUtil.convertMaptoString(mmapSystemParameter, ","));
        }
        GatewayMessage raw = getRawMessage();
        if (raw != null) {
            buf.append("\r\n");
            buf.append("Raw message :");
            buf.append(raw.getContent());
        }
        return buf.toString();
    }

    /**
     * One factory is shared by every decode through load.
     */
    final static SerializerFactory serializerFactory = new SerializerFactory() {
    };

    /**
     * Load message from input stream
     *
     * @param in stream instance
     * @throws Exception
     */
    @Override
    public void load(InputStream in) throws Exception {
        DataInputStream din = new DataInputStream(in);
        try {
            byte[] sign = new byte[4];
            sign[0] = din.readByte();
            sign[1] = din.readByte();
            sign[2] = din.readByte();
            sign[3] = din.readByte();
            // Any mismatch in the four signature bytes is rejected before any payload is read.
            if ((sign[0] != 'I') || (sign[1] != 'N') || (sign[2] != 'G') || (sign[3] != 'W')) {
                throw new Exception("Invalid header signature");
            }
            // get message length
            int length = din.readInt();
            // get message data
            HessianInput hin = new HessianInput(in);
            hin.setSerializerFactory(serializerFactory);
            // The decoded object is a full ClusterMessage, so its fields are copied rather than
            // replacing this instance.
            ClusterMessage msg = (ClusterMessage) hin.readObject();
            this.mrawMessage = msg.mrawMessage;
            // Clearing first stops keys from earlier content from surviving a reload.
            mmapExtendParameter.clear();
            mmapSystemParameter.clear();
            mmapExtendParameter.putAll(msg.mmapExtendParameter);
            mmapSystemParameter.putAll(msg.mmapSystemParameter);
        } catch (EOFException ex) {
            // A stream that ends in the header or the payload surfaces as a SocketException with
            // the message Connection reset. A bad signature still throws a plain Exception.
            log.error("Socket error", ex);
            throw new SocketException("Connection reset");
        }
    }

    /**
     * @param buf buffer storing message data
     * @throws Exception
     */
    private void load(ByteBuffer buf) throws Exception {
        // The stream is built from the whole backing array starting at index zero, so the frame
        // must begin at the start of that array.
        buf.flip();
        this.load(new ByteArrayInputStream(buf.array()));
    }

    /**
     * Store message to output stream
     *
     * @param os stream write message data
     * @throws Exception
     */
    @Override
    public void store(OutputStream os) throws Exception {
        // The object is encoded first so its byte count is known. The same buffer is then reset
        // and reused to assemble the header and payload.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        HessianOutput out = new HessianOutput(bos);
        out.writeObject(this);
        byte[] data = bos.toByteArray();
        bos.reset();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.write('I');
        dos.write('N');
        dos.write('G');
        dos.write('W');
        // For a 120-byte Hessian payload the frame is 128 bytes: 4 signature bytes, 4 length bytes
        // and 120 data bytes.
        int length = data.length;
        dos.writeInt(length);
        dos.write(data);
        // The frame reaches the target stream in a single write.
        os.write(bos.toByteArray());
    }

    /**
     * Set extended parameter
     *
     * @param strKey
     * @param objValue
     */
    public void setParameter(String strKey, Object objValue) {
        mmapExtendParameter.put(strKey, objValue);
    }

    /**
     * Get extend parameter
     *
     * @param strKey
     */
    public Object getParameter(String strKey) {
        return mmapExtendParameter.get(strKey);
    }

    /**
     * Set system parameter
     *
     * @param strKey
     * @param objValue
     */
    public void _setSystemParameter(String strKey, Serializable objValue) {
        mmapSystemParameter.put(strKey, objValue);
    }

    /**
     * Get system parameter
     *
     * @param strKey
     */
    public Serializable _getSystemParameter(String strKey) {
        return mmapSystemParameter.get(strKey);
    }

    public Map getValues() {
        // When a message is wrapped, its values are returned instead of this message's own.
        if (this.getRawMessage() != null) {
            return getRawMessage().getValues();
        }
        return super.getValues(); 
    }


    public ByteBuffer storeToByteBuffer() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        com.caucho.hessian.io.HessianOutput out = new com.caucho.hessian.io.HessianOutput(os);
        out.writeObject(this);
        byte[] data = os.toByteArray();
        // The eight extra bytes hold the signature and the int length.
        ByteBuffer buf = ByteBuffer.allocate(data.length + 8);
        buf.put((byte) 'I');
        buf.put((byte) 'N');
        buf.put((byte) 'G');
        buf.put((byte) 'W');
        buf.putInt(data.length);
        buf.put(data);
        // The position is rewound so the buffer can be read from the signature. The limit is left
        // at capacity, which equals the frame size.
        buf.position(0);
        return buf;
    }

    @Override
    public String getCommandName() {
        // Returns the extended parameter command, or an empty string when it is absent.
        return StringUtil.nvl(getParameter("command"), "");
    }
}
