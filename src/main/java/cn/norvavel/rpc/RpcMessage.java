/*
 * Holds one RPC message and converts it in two stages. serialMethod and deserialMethod turn the
 * six method fields into a Java-serialized, optionally GZIP-compressed body. serialize and
 * deserialize wrap that body in a frame: a -1 marker byte, an int length, the ask and compress
 * header bytes, then the body. Sending therefore needs serialMethod before serialize, and toBytes
 * only after serialize. On receipt, deserialize reads the frame and decodes the body in one call,
 * and deserialMethod limits which classes the stream may resolve.
 */
package cn.norvavel.rpc;

import cn.norvavel.kit.IoBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 帧: -1 | int 长度 | ask | compress | 方法体(msgId, topic, cmd, module, from, fields)
 */
public class RpcMessage {

    /**
     * Class names the decoder accepts: java.lang or java.util classes and Multimap, optionally
     * with array markers and a trailing semicolon, or arrays of primitive types; any other class
     * in the body fails the read.
     */
    private static final Pattern FIELD_CLASSES = Pattern.compile("[\\[L]*(java\\.(lang|util)\\.[\\w$]+|cn\\.norvavel\\.kit\\.Multimap);?|\\[+[BCDFIJSZ]");
    private final Header header = new Header();
    private String msgId;
    private String topic;
    private String cmd;
    private String module;
    private long from;
    /**
     * Parameter maps; getParam treats the first entry as the single argument map.
     */
    private List<Map<String, Object>> fields = new ArrayList<>();
    private byte[] body = new byte[0];
    private ByteBuffer frame;
    /**
     * Set after the first successful decode, so later calls to deserialMethod return without
     * reading body again.
     */
    private boolean decoded;

    public RpcMessage() {
    }

    public RpcMessage(int ask, int compress) {
        header.ask = (byte) ask;
        header.compress = (byte) compress;
    }

    public void serialMethod() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // compress equal to 1 selects GZIP; any other value writes the serialized stream
            // uncompressed.
            OutputStream out = header.compress == 1 ? new GZIPOutputStream(bytes) : bytes;
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(new Object[]{msgId, topic, cmd, module, from, fields});
            // Closing flushes the object stream and, when compressing, writes the GZIP trailer
            // before the bytes are taken.
            oos.close();
            body = bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public void deserialMethod() {
        if (decoded) {
            return;
        }
        try {
            InputStream in = new ByteArrayInputStream(body);
            ObjectInputStream ois = new ObjectInputStream(header.compress == 1 ? new GZIPInputStream(in) : in) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!FIELD_CLASSES.matcher(desc.getName()).matches()) {
                        throw new InvalidClassException(desc.getName());
                    }
                    return super.resolveClass(desc);
                }
            };
            Object[] method = (Object[]) ois.readObject();
            msgId = (String) method[0];
            topic = (String) method[1];
            cmd = (String) method[2];
            module = (String) method[3];
            // from was boxed to Long on write, so the cast and unboxing give the long back.
            from = (Long) method[4];
            fields = (List<Map<String, Object>>) method[5];
            decoded = true;
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public void serialize() {
        // Frame size is body plus 7: one marker byte, four length bytes, ask and compress; e.g. a
        // 10-byte body gives a 17-byte frame whose length field holds 12.
        frame = ByteBuffer.allocate(body.length + 7);
        frame.put((byte) -1).putInt(body.length + 2).put(header.ask).put(header.compress).put(body);
        frame.flip();
    }

    public void deserialize(IoBuffer buf) {
        buf.readByte();
        // The length field also counts ask and compress, so 2 is taken off to size the body.
        body = new byte[buf.readInt() - 2];
        header.ask = buf.readByte();
        header.compress = buf.readByte();
        buf.readBytes(body);
        deserialMethod();
    }

    /**
     * duplicate shares the bytes but has its own position, so reading the returned buffer leaves
     * frame unread and it can be sent again.
     */
    public IoBuffer toBytes() {
        return new IoBuffer(frame.duplicate());
    }

    public Header getHeader() {
        return header;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setProduct() {
        this.cmd = "produce";
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public long getFrom() {
        return from;
    }

    public void setFrom(long from) {
        this.from = from;
    }

    public Map<String, Object> getParam() {
        // An empty list, as after setFieldSize(0), yields null rather than throwing.
        return fields.isEmpty() ? null : fields.get(0);
    }

    public void setParam(Map<String, Object> param) {
        fields = new ArrayList<>();
        fields.add(param);
    }

    public List<Map<String, Object>> getParams() {
        return fields;
    }

    public void setParams(List<Map<String, Object>> params) {
        fields = params;
    }

    /**
     * Keeps only the first n maps, capped at the list size; n of 0 empties the list.
     */
    public void setFieldSize(int n) {
        fields = new ArrayList<>(fields.subList(0, Math.min(n, fields.size())));
    }

    public static class Header {

        private byte ask;
        private byte compress;

        public byte getAsk() {
            return ask;
        }

        public void setAsk(byte ask) {
            this.ask = ask;
        }

        public void setCompress(byte compress) {
            this.compress = compress;
        }

    }

}
